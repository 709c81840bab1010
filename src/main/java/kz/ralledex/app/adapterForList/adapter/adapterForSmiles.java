/*
 * Shows rows of up to three smile images. Each row's smilesObject holds a JSON array in ob, and
 * positions 0, 1 and 2 load through Picasso, at 100x100 center crop, into that row's three
 * ImageButtons. The list's size is the row count, and the list is held as given, not copied.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

import kz.ralledex.app.R;
import kz.ralledex.app.adapterForList.objected.smilesObject;

import org.json.JSONException;

public class adapterForSmiles extends RecyclerView.Adapter<adapterForSmiles.ViewHolder>{
    private List<smilesObject> mData;
    private LayoutInflater mInflater;
    ImageView ava;
    TextView name,coments;
    public Context ctx;
    public adapterForSmiles(Context context, List<smilesObject> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.ctx=context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with false gives the row its layout params without attaching it;
        // RecyclerView attaches it itself.
        View view = mInflater.inflate(R.layout.smiles_listed, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Each slot loads on its own, so a missing URL leaves only that button empty and the
        // others still load. The empty button gets a null load, which cancels its earlier load
        // and clears it; a recycled holder would otherwise keep the previous row's smile.
        try {
            // getString throws JSONException when the array is shorter than the slot index. For
            // example, a two-URL array leaves the third button cleared.
            Picasso.get().load(mData.get(position).ob.getString(0)).resize(100,100).centerCrop().into(holder.smile1);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            Picasso.get().load((String) null).into(holder.smile1);
        }
        try {
            Picasso.get().load(mData.get(position).ob.getString(1)).resize(100,100).centerCrop().into(holder.smile2);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            Picasso.get().load((String) null).into(holder.smile2);
        }
        try {
            Picasso.get().load(mData.get(position).ob.getString(2)).resize(100,100).centerCrop().into(holder.smile3);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            Picasso.get().load((String) null).into(holder.smile3);
        }
    }

    @Override
    public int getItemCount() {
        // One row per smilesObject; an empty list shows nothing.
        return mData.size();
    }

    smilesObject getItem(int id) {
        return mData.get(id);
    }
    /**
     * Crops the centered square, then draws it as an anti-aliased circle of radius size/2. A
     * 120x80 source gives size 80 and x 20, y 0.
     */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // The source is recycled only when createBitmap returned a new bitmap.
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
            // All instances share the cache key "circle" in Picasso.
            return "circle";
        }
    }
    /**
     * Holds the three buttons of one row, found once when the row is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageButton smile1,smile2,smile3;


        public ViewHolder(View itemView) {
            super(itemView);
            smile1=itemView.findViewById(R.id.smile1);
            smile2=itemView.findViewById(R.id.smile2);
            smile3=itemView.findViewById(R.id.smile3);
        }
    }
}
