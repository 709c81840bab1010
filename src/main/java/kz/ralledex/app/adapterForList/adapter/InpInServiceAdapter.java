/*
 * Builds one input-form row per InpService item for an adapter-backed list. Each getView call
 * inflates list_input_in_servicess, sets the title from placeHolder, then takes one of two paths
 * chosen by type. Number, email, phone and string get a single-line MaskedEditText set up from
 * mask, defaultValue and qr. Select and any other type get either a Spinner filled from the select
 * JSON array or the edit text with a number input type. The QR button and the Done key cast ctx to
 * Activity, so those actions need an Activity context.
 */
package kz.ralledex.app.adapterForList.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.ralledex.app.R;
import kz.ralledex.app.adapterForList.objected.InpService;
import kz.ralledex.app.barcodeScanner;

import org.json.JSONException;

public class InpInServiceAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    /**
     * Held by reference, not copied: getCount, getItem and getView all index into the caller's
     * list, so its changes appear when rows are next built.
     */
    ArrayList<InpService> objects;
    EditText summedPerevodInp;
    Map<String, String> map = new HashMap<>();

    public InpInServiceAdapter(Context context, ArrayList<InpService> products) {
        ctx = context;
        objects = products;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Replaces the calling thread's StrictMode policy with one that permits every operation;
        // the change outlives this adapter and applies to all code later run on that thread.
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

        // Row ids are just positions, so an item's id changes when items before it are inserted or
        // removed.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled convertView is not reused: each row is inflated and filled afresh, as rows
        // differ by type and a used row keeps its item's views, listeners and text.
        View view = lInflater.inflate(R.layout.list_input_in_servicess, parent, false);

        // заполняем View в пункте списка данными поля ввода
        final InpService p = getProduct(position);

        // Only number, email, phone and string reach the else branch; select and every other type
        // land here.
        if (!p.type.equals("number") && !p.type.equals("email") && !p.type.equals("number") && !p.type.equals("phone") && !p.type.equals("string")) {
            TextView title = view.findViewById(R.id.titled);
            title.setText(p.placeHolder);
            final MaskedEditText e = view.findViewById(R.id.addInp);
            ImageButton buttonQr = view.findViewById(R.id.buttonQr);
            SharedPreferences prefs = ctx.getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
            prefs.getString("theme", "");
            // Both branches tint the title and the QR icon with the fixed backBlack color.
            title.setTextColor(ctx.getResources().getColor(R.color.backBlack));
            buttonQr.setColorFilter(ctx.getResources().getColor(R.color.backBlack));

            // A select row swaps the edit text and QR button for the spinner; the edit text stays
            // in the layout, hidden.
            if(p.type.equals("select")){
                e.setVisibility(View.GONE);
                buttonQr.setVisibility(View.GONE);
                Spinner spinner = view.findViewById(R.id.addInpSelect);
                spinner.setVisibility(View.VISIBLE);

                List<String> categories = new ArrayList<String>();
                // With no select array the spinner gets an empty list of choices.
                if(p.select!=null) {
                    for (int i = 0; i < p.select.length(); i++) {
                        try {
                            // An entry that is not an object or has no title is skipped after its
                            // stack trace is printed, so spinner positions then run behind JSON
                            // indices: if entry 1 of 3 fails, spinner position 1 shows JSON entry
                            // 2.
                            categories.add(p.select.getJSONObject(i).getString("title"));
                        } catch (JSONException | NullPointerException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {

                        // The chosen position is only shown as a toast; it is not stored on the
                        // item or in the adapter.
                        Toast.makeText(ctx, String.valueOf(position), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }

                });
                // Creating adapter for spinner
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, categories);
                // Drop down layout style - list view with radio button
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // attaching data adapter to spinner
                spinner.setAdapter(dataAdapter);
            }

            // Reached only by select and other non-listed types, so this chain ends in its final
            // branch and sets number input.
            if (p.type.equals("number")) {
                e.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (p.type.equals("string")) {
                e.setInputType(InputType.TYPE_CLASS_TEXT);
            } else if (p.type.equals("email")) {
                e.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if (p.type.equals("phone")) {
                e.setInputType(InputType.TYPE_CLASS_PHONE);
            } else {
                e.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

        } else {
            ImageButton buttonQr = view.findViewById(R.id.buttonQr);
            // The QR button shows only when the item's qr flag is set.
            if(p.qr){
                buttonQr.setVisibility(View.VISIBLE);

                buttonQr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ctx, barcodeScanner.class);
                        intent.putExtra("type","fragment");
                        // The row position travels as a string extra named index, next to type set
                        // to fragment, and the scanner starts with request code 1.
                        intent.putExtra("index", String.valueOf(position));
                        ((Activity) ctx).startActivityForResult(intent, 1);
                    }
                });
            }else{
                buttonQr.setVisibility(View.GONE);
            }
            TextView title = view.findViewById(R.id.titled);
            title.setText(p.placeHolder);
            SharedPreferences prefs = ctx.getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
            prefs.getString("theme", "");
            title.setTextColor(ctx.getResources().getColor(R.color.backBlack));
            buttonQr.setColorFilter(ctx.getResources().getColor(R.color.backBlack));

            final MaskedEditText e = view.findViewById(R.id.addInp);
            // Single line plus IME_ACTION_DONE makes the keyboard offer a Done key, which the
            // listener below handles.
            e.setSingleLine();
            e.setImeOptions(EditorInfo.IME_ACTION_DONE);

            e.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // On Done the keyboard is hidden from the focused view's window and true
                    // consumes the action; any other action returns false so the default handling
                    // runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager in = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(((Activity) ctx).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        return true;
                    }
                    return false;
                }
            });

            // This key listener reports TYPE_NULL, and each key callback only shows a toast and
            // returns false, leaving the key unhandled by it.
            e.setKeyListener(new KeyListener() {
                @Override
                public int getInputType() {
                    return InputType.TYPE_NULL;
                }

                @Override
                public boolean onKeyDown(View view, Editable editable, int i, KeyEvent keyEvent) {
                    Toast.makeText(ctx, "gdsfas1", Toast.LENGTH_LONG).show();
                    return false;
                }

                @Override
                public boolean onKeyUp(View view, Editable editable, int i, KeyEvent keyEvent) {
                    Toast.makeText(ctx, "gdsfas", Toast.LENGTH_LONG).show();
                    return false;
                }

                @Override
                public boolean onKeyOther(View view, Editable editable, KeyEvent keyEvent) {
                    Toast.makeText(ctx, "gdsfas2", Toast.LENGTH_LONG).show();
                    return false;
                }

                @Override
                public void clearMetaKeyState(View view, Editable editable, int i) {

                }
            });

            if(p.mask!=null) {
                // Every * in the item's mask becomes #, the placeholder character the library
                // fills with typed input.
                e.setMask(p.mask.replace("*", "#"));
                if(p.defaultValue!=null) {
                    // keep only the characters of the default value that fall on mask placeholders
                    String s = e.getMask().replace("_","").replace("@","").replace(" ","").replace("+","");
                    String ms = "";
                    for(int f = 0; f<s.length(); f++){
                        if(s.charAt(f) == '#'){
                            try{
                                ms+=String.valueOf(p.defaultValue.charAt(f));
                            }catch (Exception er){
                                er.printStackTrace();
                            }
                        }
                    }
                    // The item's own default is kept, so a row made again for this item
                    // picks the same characters.
                    e.setText(ms);
                }
            }else{
                // Without a mask, the field gets a mask made only of placeholders and a hint of
                // spaces with keepHint off, so it takes free input up to the mask's length with no
                // fixed symbols; the default value is set unchanged.
                e.setKeepHint(false);
                e.setHint("                                                                                                               ");
                e.setMask("###############################################################################################################");
                if(p.defaultValue!=null) {
                    e.setText(p.defaultValue);
                }
            }
            // Maps the four types this branch handles to Android input types, which pick the
            // keyboard shown for the field.
            if(p.type.equals("number")){
                e.setInputType(InputType.TYPE_CLASS_NUMBER);
            }else if(p.type.equals("string")){
                e.setInputType(InputType.TYPE_CLASS_TEXT);
            }else if(p.type.equals("email")){
                e.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }else if(p.type.equals("phone")){
                e.setInputType(InputType.TYPE_CLASS_PHONE);
            }else{
                e.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

        }
        return view;
    }

    // товар по позиции
    InpService getProduct(int position) {
        // Casts the list element back to InpService; a position outside the list throws from
        // ArrayList.get.
        return ((InpService) getItem(position));
    }

    /**
     * Picasso transformation that crops the centre square of the image and paints it as a circle
     * on a new bitmap of the same side. For example, a 300x200 image gives a 200x200 result
     * cropped from x 50, y 0.
     */
    public static class CircleTransform implements Transformation  {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // createBitmap may hand back the source itself when the crop covers all of it, so the
            // source is recycled only when a separate copy was made.
            if (squaredBitmap != source) {
                source.recycle();
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            // The clamped shader fills the circle with the square's pixels; anti-aliasing smooths
            // the circle's edge, and pixels outside it are left as created.
            BitmapShader shader = new BitmapShader(squaredBitmap,
                    BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            float r = size/2f;
            canvas.drawCircle(r, r, r, paint);

            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // Picasso uses this key to tell transformations apart in its cache, so every instance
            // of this class counts as the same transformation.
            return "circle";
        }
    }
}
