/*
 * Shows Hostory entries as history rows by reading the keys logo, account, created, amount and
 * status from each entry's JSON data. getView reuses or inflates listings_for_history, clears the
 * four text fields, and then fills them in key order. It stops at the first missing key or bad
 * amount, so the fields after that point stay empty. The amount is shown with digit grouping and
 * no fraction digits. getCount and getItem read the caller's list directly, and the position
 * doubles as the item id.
 */
package kz.ralledex.app.adapterForList.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kz.ralledex.app.R;
import kz.ralledex.app.adapterForList.objected.Hostory;

import org.json.JSONException;

public class AdapterForHistory extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Hostory> objects;
    LinearLayout allBlock;
    Map<String, String> map = new HashMap<>();
    /**
     * Holds the caller's list itself rather than a copy, so later changes to it appear on the next
     * redraw.
     */
    public AdapterForHistory(Context context, ArrayList<Hostory> products) {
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
            // Passing the parent with attachToRoot false resolves the row's layout params against
            // the list without attaching the row; the list attaches it itself.
            view = lInflater.inflate(R.layout.listings_for_history, parent, false);
        }

        Hostory p = getProduct(position);

        ImageView iconForListing = view.findViewById(R.id.iconForListing);
        TextView namePaysed = view.findViewById(R.id.namePaysed);
        TextView defoultId = view.findViewById(R.id.defoultId);
        TextView summs = view.findViewById(R.id.summs);
        TextView txtSumm = view.findViewById(R.id.txtSumm);

        // The pattern groups digits using the default locale's separator and has no fraction
        // digits, so "1500000" shows as 1,500,000 in an English locale.
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        // Any missing key stops filling the rest of the row, so the text fields are emptied first
        // and a recycled view keeps none of the previous row's text.
        namePaysed.setText("");
        defoultId.setText("");
        summs.setText("");
        txtSumm.setText("");
        try {
            // Because logo is read first, an entry with no logo gets no icon request and also
            // leaves every text field empty.
            Picasso.get().load(p.data.getString("logo")).into(iconForListing);
            namePaysed.setText(p.data.getString("account"));
            defoultId.setText(p.data.getString("created"));

            // An empty amount leaves summs empty; a non-numeric amount throws
            // NumberFormatException, which is caught below like a missing key.
            if(!p.data.getString("amount").isEmpty()) {
                summs.setText(formatter.format(Double.parseDouble(p.data.getString("amount"))));

            }


            // The status value is shown exactly as stored.
            txtSumm.setText(p.data.getString("status"));

        } catch (JSONException | NullPointerException | NumberFormatException e) {
            e.printStackTrace();
        }
        // The field is overwritten on every bind, so it only ever refers to the block of the most
        // recently bound row.
        allBlock = view.findViewById(R.id.allBlock);

        SharedPreferences prefs = ctx.getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        prefs.getString("theme", "");


        return view;
    }

    // товар по позиции
    Hostory getProduct(int position) {
        // Casts getItem's Object back to Hostory, which is the list's element type.
        return ((Hostory) getItem(position));
    }
}
