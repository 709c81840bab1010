/*
 * Lists group members. Each row shows a round avatar, loaded from a stored "defAva" prefix plus
 * the member's "avatar" path, along with "@" and the member name, and an admin marker only for
 * admins. Member data comes from each contactsGroup's JSON object obg, read with opt* calls, so
 * missing fields yield empty or false values instead of exceptions.
 */
package kz.ralledex.app.adapterForList.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

import kz.ralledex.app.R;
import kz.ralledex.app.adapterForList.objected.contactsGroup;

/**
 * Binds a list of contactsGroup entries, one row each; the list is held as given and its size is
 * the row count.
 */
public class listContactsGroupAdapter extends RecyclerView.Adapter<listContactsGroupAdapter.ViewHolder>{
    private List<contactsGroup> mData;
    private LayoutInflater mInflater;
    ImageView ava;
    TextView name,coments;
    public Context ctx;
    public listContactsGroupAdapter(Context context, List<contactsGroup> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.ctx=context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_cont_group, parent, false);
        return new ViewHolder(view);
    }
    /**
     * ctx is cast to Activity, so the adapter needs an Activity context. A missing key yields an
     * empty string.
     */
    private String loadText(String keyString) {
        SharedPreferences sPref = ((Activity)ctx).getSharedPreferences("MY_PREFERENCESS",Context.MODE_PRIVATE);
        return sPref.getString(keyString, "");
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        try {
            // The URL is the stored prefix followed by the avatar path; with no prefix saved, it
            // is the path alone. If the load fails, ic_noava is shown, and the circle crop uses
            // ContactsAdapter's CircleTransform.
            Picasso.get().load(loadText("defAva")+mData.get(holder.getAdapterPosition()).obg.optString("avatar")).error(R.drawable.ic_noava).resize(100,100).transform(new ContactsAdapter.CircleTransform()).centerCrop().into(holder.AvtarUserGroup);
            // Logs each bound member's name at error level on every bind.
            Log.e("era123456",mData.get(position).obg.optString("name")+" KKKK");
            // optString returns an empty string for a missing name, so the row then shows just
            // "@".
            holder.userNames.setText("@"+mData.get(position).obg.optString("name"));
            // A missing or non-boolean admin field counts as not admin.
            if(mData.get(holder.getAdapterPosition()).obg.optBoolean("admin")){
                holder.statusAdmin.setVisibility(View.VISIBLE);
            }else{
                // Hiding the marker for non-admins keeps a recycled row from showing a previous
                // admin's marker.
                holder.statusAdmin.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    contactsGroup getItem(int id) {
        return mData.get(id);
    }

    /**
     * Looks up the avatar, name and admin views once per row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView AvtarUserGroup;
        TextView userNames,statusAdmin;
        public ViewHolder(View itemView) {
            super(itemView);
            AvtarUserGroup = itemView.findViewById(R.id.AvtarUserGroup);
            userNames=itemView.findViewById(R.id.userNames);
            statusAdmin=itemView.findViewById(R.id.statusAdmin);
        }
    }
    /**
     * Crops the centered square and draws it as a circle. A 90x150 source gives size 90 and x 0, y
     * 30.
     */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // The source is recycled only if a separate square bitmap was cut from it.
            if (squaredBitmap != source) {
                source.recycle();
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // The fixed key "circle" makes Picasso cache every output of this transform under the
            // same key.
            return "circle";
        }
    }
}
