/*
 * Shows Hostory entries as transaction rows inflated from list_for_transaction. Each row shows a
 * plus or minus icon chosen from the length of the "type" value, an avatar loaded with Picasso,
 * the description, the created value, the raw amount and the ID prefixed with "№". The icon and
 * the text are filled in two separate try blocks, so a failure in one does not stop the other. The
 * file also holds CircleTransform, a Picasso transformation that crops an image to its centred
 * square and draws it as a circle. The adapter reads the caller's list directly and uses the
 * position as the item id.
 */
package kz.ralledex.app.adapterForList.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kz.ralledex.app.R;
import kz.ralledex.app.adapterForList.objected.Hostory;

import org.json.JSONException;

public class AdapterForTransaction extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Hostory> objects;
    LinearLayout allBlock;
    Map<String, String> map = new HashMap<>();
    /**
     * The list is stored by reference, so the adapter reflects the caller's current contents.
     */
    public AdapterForTransaction(Context context, ArrayList<Hostory> products) {
        ctx = context;
        objects = products;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }
    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.list_for_transaction, parent, false);
        }

        Hostory p = getProduct(position);
        Log.e("WW","3");
        ImageView iconForListing = view.findViewById(R.id.iconForListing);
        TextView namePaysed = view.findViewById(R.id.namePaysed);
        TextView defoultId = view.findViewById(R.id.defoultId);
        TextView summs = view.findViewById(R.id.summs);
        TextView txtSumm = view.findViewById(R.id.txtSumm);
        ImageButton clickPopUp2 = view.findViewById(R.id.clickPopUp2);
        try {
            // Only a type value exactly two characters long gets the plus icon; any other length,
            // including empty, gets the negative one.
            if (p.data.getString("type").length() == 2) {
                clickPopUp2.setImageResource(R.drawable.ic_plus);

            } else {
                clickPopUp2.setImageResource(R.drawable.ic_negative);   //Устанавливаем картинку
            }

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // Separate from the icon block so a missing type does not stop the text fields from being
        // filled; within this block a missing key skips the remaining fields, which are emptied
        // first so a recycled row keeps none of the prior transaction's text.
        namePaysed.setText("");
        defoultId.setText("");
        summs.setText("");
        txtSumm.setText("");
        try {
            Picasso.get().load(p.data.getString("avatar")).into(iconForListing);
            // Renders the avatar view in a hardware layer; the setting persists on recycled rows.
            iconForListing.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            namePaysed.setText(p.data.getString("description"));
            defoultId.setText(p.data.getString("created"));
            // The amount is shown as stored, with no number formatting.
            summs.setText(p.data.getString("amount"));

            // An ID of "42" is shown as "№42".
            txtSumm.setText("№" + p.data.getString("ID"));

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        allBlock = view.findViewById(R.id.allBlock);

        SharedPreferences prefs = ctx.getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        prefs.getString("theme", "");

        // The background is reset to white on every bind so recycled rows look the same.
        allBlock.setBackgroundColor(ctx.getResources().getColor(R.color.white));


        return view;
    }

    // товар по позиции
    Hostory getProduct(int position) {
        return ((Hostory) getItem(position));
    }

    /**
     * Picasso applies this transformation to the decoded bitmap and caches the result under the
     * request key combined with key().
     */
    public static class CircleTransform implements Transformation {


        @Override
        public Bitmap transform(Bitmap source) {
            // The shorter side sets the square size; a 200×300 source gives size 200, x 0 and y
            // 50, so the middle 200×200 is kept.
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // createBitmap can return the source itself when the crop covers it entirely, and the
            // source is recycled only when a separate bitmap was made.
            if (squaredBitmap != source) {
                source.recycle();
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            // The shader paints the cropped pixels under the circle, and CLAMP only matters at the
            // edges because the shader and the canvas are the same size.
            BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // A radius of half the size centred at (r, r) gives the largest circle that fits the
            // square; the corners outside it are left undrawn.
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

            // The cropped square is no longer needed once it has been drawn into the new bitmap,
            // which is the one returned.
            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // A fixed key means every image transformed this way shares the suffix "circle" in
            // Picasso's cache key, which keeps it apart from the untransformed image.
            return "circle";
        }
    }

}
