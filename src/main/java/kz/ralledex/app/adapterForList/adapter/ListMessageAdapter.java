/*
 * Binds each ModelChats entry to a list_chats row in a RecyclerView: a circular avatar loaded by
 * Picasso, the name and date, a last-message preview chosen by lastMessageType, a delivery-status
 * icon, an unread badge, and a typing or last-visit line. Because holders are reused,
 * onBindViewHolder sets the visibility of these views on each bind. The visibility steps run in a
 * fixed order and later ones override earlier ones: status, state line, message direction, then
 * the empty-date check. lastMessageType, inOut and lastMessageDate are dereferenced directly, so
 * each item needs them non-null.
 */
package kz.ralledex.app.adapterForList.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

import kz.ralledex.app.R;
import kz.ralledex.app.adapterForList.objected.ModelChats;

public class ListMessageAdapter extends RecyclerView.Adapter<ListMessageAdapter.ViewHolder> {
    Context context;
    /**
     * Held by reference; getItemCount and every bind read it at the time of the call, so list
     * changes show only once the adapter is notified.
     */
    ArrayList<ModelChats> mData;
    private LayoutInflater mInflater;

    public ListMessageAdapter(Context context, ArrayList<ModelChats> dataArrayList) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = dataArrayList;
        this.context = context;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, whatever the viewType.
        View view = mInflater.inflate(R.layout.list_chats, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        String lastMessage = mData.get(position).lastMessage;
        holder.datesChats.setText(mData.get(position).lastMessageDate);

        // The avatar is fetched on each bind, resized and centre-cropped to 100x100, then rounded
        // by ContactsAdapter's transformation rather than the nested one in this class.
        Picasso.get().load(mData.get(position).avatar)
                .resize(100, 100)
                .transform(new ContactsAdapter.CircleTransform())
                .centerCrop()
                .into(holder.ava);

        holder.userName.setText(mData.get(position).name);
        holder.datesChats.setText(mData.get(position).lastMessageDate);

        // Message and any unlisted type show the raw text without an icon, and sticker shows a
        // label without an icon. The other known types show an icon and a fixed label, and money
        // wraps the text, so 500 becomes Деньги (500).
        if(mData.get(position).lastMessageType.equals("message")){
            holder.iconType.setVisibility(View.GONE);
            holder.lastMessage.setVisibility(View.VISIBLE);
            holder.lastMessage.setText(lastMessage);
        }else{
            if(mData.get(position).lastMessageType.equals("image")){
                holder.iconType.setVisibility(View.VISIBLE);
                holder.iconType.setImageResource(R.drawable.ic_picture_icon_message);
                holder.lastMessage.setVisibility(View.VISIBLE);
                holder.lastMessage.setText("Изображение");
            }else if(mData.get(position).lastMessageType.equals("media")){
                holder.iconType.setVisibility(View.VISIBLE);
                holder.iconType.setImageResource(R.drawable.ic_video_player_chat_icon);
                holder.lastMessage.setVisibility(View.VISIBLE);
                holder.lastMessage.setText("Медиа");
            }else if(mData.get(position).lastMessageType.equals("money")){
                holder.iconType.setVisibility(View.VISIBLE);
                holder.iconType.setImageResource(R.drawable.ic_money_chat_icon);
                holder.lastMessage.setVisibility(View.VISIBLE);
                holder.lastMessage.setText("Деньги (" + lastMessage +")");
            }else{
                if(mData.get(position).lastMessageType.equals("sticker")){
                    holder.iconType.setVisibility(View.GONE);
                    holder.lastMessage.setVisibility(View.VISIBLE);
                    holder.lastMessage.setText("Стикер");
                }else{
                    if(mData.get(position).lastMessageType.equals("audio")){
                        holder.iconType.setVisibility(View.VISIBLE);
                        holder.iconType.setImageResource(R.drawable.ic_microphone);
                        holder.lastMessage.setVisibility(View.VISIBLE);
                        holder.lastMessage.setText("Аудио");
                    }else{
                        if(mData.get(position).lastMessageType.equals("geopoint")){
                            holder.iconType.setVisibility(View.VISIBLE);
                            holder.iconType.setImageResource(R.drawable.ic_placeholder);
                            holder.lastMessage.setVisibility(View.VISIBLE);
                            holder.lastMessage.setText("Местоположение");
                        }else{
                            if(mData.get(position).lastMessageType.equals("contact")){
                                holder.iconType.setVisibility(View.VISIBLE);
                                holder.iconType.setImageResource(R.drawable.ic_phone_book);
                                holder.lastMessage.setVisibility(View.VISIBLE);
                                holder.lastMessage.setText("Контакт");
                            }else{
                                if(mData.get(position).lastMessageType.equals("doc")){
                                    holder.iconType.setVisibility(View.VISIBLE);
                                    holder.iconType.setImageResource(R.drawable.ic_doc);
                                    holder.lastMessage.setVisibility(View.VISIBLE);
                                    holder.lastMessage.setText("Документ");
                                }else{
                                    if(mData.get(position).lastMessageType.equals("excel")){
                                        holder.iconType.setVisibility(View.VISIBLE);
                                        holder.iconType.setImageResource(R.drawable.ic_excel);
                                        holder.lastMessage.setVisibility(View.VISIBLE);
                                        holder.lastMessage.setText("Таблица");
                                    }else if(mData.get(position).lastMessageType.equals("pdf")){
                                        holder.iconType.setVisibility(View.VISIBLE);
                                        holder.iconType.setImageResource(R.drawable.ic_pdf);
                                        holder.lastMessage.setVisibility(View.VISIBLE);
                                        holder.lastMessage.setText("PDF Документ");
                                    }else if(mData.get(position).lastMessageType.equals("txt")){
                                        holder.iconType.setVisibility(View.VISIBLE);
                                        holder.iconType.setImageResource(R.drawable.ic_txt);
                                        holder.lastMessage.setVisibility(View.VISIBLE);
                                        holder.lastMessage.setText("Текстовый Документ");
                                    }else{
                                        holder.iconType.setVisibility(View.GONE);
                                        holder.lastMessage.setVisibility(View.VISIBLE);
                                        holder.lastMessage.setText(lastMessage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Status 0, 1 and 2 pick their icons; any other value hides the icon, though the steps
        // below may show it again.
        if(mData.get(position).lastMessageStatus == 0){
            holder.statusMessage.setImageResource(R.drawable.ic_message_status_0);
            holder.statusMessage.setVisibility(View.VISIBLE);
        }else if(mData.get(position).lastMessageStatus == 1){
            holder.statusMessage.setImageResource(R.drawable.ic_message_status_1);
            holder.statusMessage.setVisibility(View.VISIBLE);
        }else if(mData.get(position).lastMessageStatus == 2){
            holder.statusMessage.setImageResource(R.drawable.ic_message_status_2);
            holder.statusMessage.setVisibility(View.VISIBLE);
        }else{
            holder.statusMessage.setVisibility(View.GONE);
        }

        // The badge shows only a positive count, so 3 unread gives the text 3; zero or a negative
        // count hides it.
        if(mData.get(position).unread > 0){
            holder.menuButton.setVisibility(View.VISIBLE);
            holder.menuButton.setText(String.valueOf(mData.get(position).unread));
        }else{
            holder.menuButton.setVisibility(View.GONE);
        }

        // Typing takes priority over last-visit time; with neither, the state line and the status
        // icon are both hidden. The line is shown first, since a recycled holder may have hidden it.
        holder.stateUser.setVisibility(View.VISIBLE);
        if(mData.get(position).printing)
            holder.stateUser.setText("Печатает...");
        else if(mData.get(position).lastVisit!=null)
            holder.stateUser.setText("Был(-а): " + mData.get(position).lastVisit);
        else{
            holder.stateUser.setVisibility(View.GONE);
            holder.statusMessage.setVisibility(View.GONE);
        }

        // Direction is decided after the state line, so it overrides both earlier choices. Any
        // inOut other than in shows the status icon even when the status step or a missing state
        // line hid it; for example, status 5 on an out chat is hidden at the status step and shown
        // again here.
        if(mData.get(position).inOut.equals("in")){
            holder.statusMessage.setVisibility(View.GONE);
        }else{
            holder.statusMessage.setVisibility(View.VISIBLE);
        }
        // Runs last, so a chat whose date is EMPTY or shorter than two characters hides the
        // preview, type icon and status, whatever the steps above set.
        if(mData.get(position).lastMessageDate.equals("EMPTY") || mData.get(position).lastMessageDate.length() < 2){
            holder.lastMessage.setVisibility(View.GONE);
            holder.iconType.setVisibility(View.GONE);
            holder.statusMessage.setVisibility(View.GONE);
        }

        context.getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE).getString("theme","");
        // Text colors are set on every bind from fixed color resources.
        holder.userName.setTextColor(context.getResources().getColor(R.color.textGray));
        holder.lastMessage.setTextColor(context.getResources().getColor(R.color.textGrayLight));
        holder.datesChats.setTextColor(context.getResources().getColor(R.color.textGray));
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // The row count follows the list size at each call.
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder in the constructor, so binds reuse these references instead of
         * searching the row again; menuButton carries the unread count.
         */
        TextView userName, datesChats, stateUser, menuButton;
        EmojiTextView lastMessage;
        ImageView iconType, statusMessage;
        ImageView ava;

        public ViewHolder(View itemView) {
            super(itemView);
            ava = itemView.findViewById(R.id.avatarMessage);
            userName = itemView.findViewById(R.id.userName);
            lastMessage = itemView.findViewById(R.id.lastMessage);
            iconType = itemView.findViewById(R.id.iconType);
            statusMessage = itemView.findViewById(R.id.statusMessage);
            datesChats = itemView.findViewById(R.id.datesChats);
            stateUser = itemView.findViewById(R.id.stateUser);
            menuButton = itemView.findViewById(R.id.menuButton);
        }

    }

    // convenience method for getting data at click position
    ModelChats getItem(int id) {
        // Returns the entry at a list index; an index outside the list throws.
        return mData.get(id);
    }

    /**
     * Same centre-square crop and circular paint as the copy nested in InpInServiceAdapter: a
     * 120x80 image gives an 80x80 circle of radius 40, cut from x 20.
     */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // The source is recycled only when a separate square was created, since an
            // already-square image may come back as the same object.
            if (squaredBitmap != source) {
                source.recycle();
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap,
                    BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            float r = size/2f;
            // Centre and radius both equal half the side, so the circle touches all four edges.
            canvas.drawCircle(r, r, r, paint);

            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // A constant key makes Picasso treat all instances as one transformation when caching
            // results.
            return "circle";
        }
    }


}
