/*
 * Binds a list of CategoryService items to list rows, each showing the category's icon, its name
 * and how many entries its servicess holds. getView reuses a recycled row or inflates
 * list_category_viwe, fills it from the item at that position, and sets a click handler on the
 * row. The handler stacks a listServicesForCategoryPage fragment into fr_place, with the
 * category's servicess text under "data" and its name under "name". getCount, getItem and
 * getItemId read the caller's list directly and use the position as the id. The click path casts
 * the Context to FragmentActivity, so the adapter must be built with such an activity.
 */
package kz.ralledex.app.adapterForList.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kz.ralledex.app.R;
import kz.ralledex.app.adapterForList.objected.CategoryService;
import kz.ralledex.app.listServicesForCategoryPage;

public class AdapterForCategoryServicess extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<CategoryService> objects;
    Map<String, String> map = new HashMap<>();
    /**
     * Keeps the caller's list by reference, so the rows follow whatever that list holds when the
     * widget next asks for views.
     */
    public AdapterForCategoryServicess(Context context, ArrayList<CategoryService> products) {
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
            LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout_* attributes on the row's root element are not
            // applied.
            view = vi.inflate(R.layout.list_category_viwe, null);
        }
        CategoryService p = getProduct(position);
        ImageView imagesedd = view.findViewById(R.id.imagesedd);
        // Picasso loads the icon asynchronously into this ImageView, so a recycled row can briefly
        // show the previous icon.
        Picasso.get().load(p.icon).into(imagesedd);
        TextView titleCategories = view.findViewById(R.id.titleCategories);
        titleCategories.setText(p.name);

        TextView countCategory = view.findViewById(R.id.countCategory);
        // Shows the length of servicess as text, so a category with three services shows "3".
        countCategory.setText(Integer.toString(p.servicess.length()));
        LinearLayout clicked = view.findViewById(R.id.clicked);

        // The listener is replaced on every bind and captures p, so a click on a recycled row
        // opens this position's category rather than a previous one.
        clicked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = ((FragmentActivity) ctx).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                Log.e("WW","4");
                Fragment fragment = new listServicesForCategoryPage();
                Bundle bundle = new Bundle();
                bundle.putString("data", p.servicess.toString());
                bundle.putString("name", p.name);
                fragment.setArguments(bundle);
                // add stacks the new fragment over whatever fr_place already shows, and
                // addToBackStack lets Back remove it again.
                fragmentTransaction.add(R.id.fr_place, fragment).addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        SharedPreferences prefs = ctx.getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        prefs.getString("theme", "");

        // These colours are applied on every bind, so recycled rows always get the same white,
        // gray and black styling.
        clicked.setBackgroundColor(ctx.getResources().getColor(R.color.white));
        titleCategories.setTextColor(ctx.getResources().getColor(R.color.textGray));
        imagesedd.setColorFilter(ctx.getResources().getColor(R.color.backBlack));


        return view;
    }

    // товар по позиции
    CategoryService getProduct(int position) {
        // getItem returns Object, so the result is cast back to the list's element type.
        return ((CategoryService) getItem(position));
    }
}
