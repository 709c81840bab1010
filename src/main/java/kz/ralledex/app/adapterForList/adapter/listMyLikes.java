/*
 * Shows a list of modelWhatsLike entries in a RecyclerView, each row with a name, an optional
 * comment line and an avatar loaded through Picasso. onCreateViewHolder inflates the row layout,
 * ViewHolder looks up its three views once, and onBindViewHolder fills them from the entry at the
 * holder's adapter position. The list given to the constructor is kept by reference, not copied,
 * so getItemCount and binding see later changes to it once the adapter is notified.
 * CircleTransform is a Picasso transformation that crops a bitmap to a centered circle.
 */
package kz.ralledex.app.adapterForList.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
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
import kz.ralledex.app.adapterForList.objected.modelWhatsLike;

public class listMyLikes extends RecyclerView.Adapter<listMyLikes.ViewHolder> {

    private List<modelWhatsLike> mData;
    private LayoutInflater mInflater;
    public Context ctx;
    TextView name;
    TextView coments;
    ImageView ava;

    public listMyLikes(Context context, List<modelWhatsLike> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.ctx = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_whats_like, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Rows are recycled, so both branches must set the image. Without the else branch, a row
        // reused for an entry with no icon would keep the previous entry's avatar. The request is
        // resized to 100 by 100 and falls back to the same placeholder on a load error.
        if(mData.get(holder.getAdapterPosition()).icon != null) {
            Picasso.get().load(mData.get(holder.getAdapterPosition()).icon).resize(100, 100).error(R.drawable.ic_noava).transform(new ContactsAdapter.CircleTransform()).centerCrop().into(holder.ava);
        }
        else{
            holder.ava.setImageResource(R.drawable.ic_noava);
        }
        // The comment view is set back to VISIBLE each time because a recycled row may have been
        // set GONE for an earlier entry with no comment. GONE also removes its space from the
        // layout.
        if(mData.get(holder.getAdapterPosition()).comments!= null){
            holder.coments.setVisibility(View.VISIBLE);
            holder.coments.setText(mData.get(holder.getAdapterPosition()).comments);
        }
        else{
            holder.coments.setVisibility(View.GONE);
        }
        holder.name.setText(mData.get(holder.getAdapterPosition()).name);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    modelWhatsLike getItem(int position) {
        return mData.get(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ava;
        TextView name;
        TextView coments;

        public ViewHolder(View itemView) {
            super(itemView);
            ava = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.tvName);
            coments = itemView.findViewById(R.id.coment);
        }
    }


    public static class CircleTransform implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {
            // Crops the largest centered square. For a 200 by 100 source, size is 100, x is 50 and
            // y is 0.
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // Picasso expects the input to be recycled when a new bitmap is returned. createBitmap
            // can return the same object when the crop covers the whole source, and recycling it
            // then would free the pixels the shader still reads.
            if (squaredBitmap != source) {
                source.recycle();
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // The radius is half the side, so the circle touches all four edges and the area
            // outside it is left undrawn.
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // Picasso includes this key in its cache key, so every image using this transform
            // shares the same suffix.
            return "circle";
        }
    }
}
