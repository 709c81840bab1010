/*
 * BaseAdapter for a ListView of payment services. getView binds each row's icon, loaded by
 * Picasso, its name, and the saved account when there is one. Tapping a row adds a
 * listServicesForCategoryPage fragment with that service's "service" and "name" arguments over
 * fr_place. The fragment goes on the back stack, so Back returns to the list.
 */
package kz.ralledex.app.adapterForList.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import kz.ralledex.app.R;
import kz.ralledex.app.adapterForList.objected.myPay;
import kz.ralledex.app.listServicesForCategoryPage;

/**
 * Rows of services (icon, name, the user's account where saved); a tap opens that service's form
 * (listServicesForCategoryPage with "service") over fr_place.
 */
public class AdapterMyPays extends BaseAdapter {
    /**
     * Must be a FragmentActivity, because the click handler casts it to one to reach the fragment
     * manager.
     */
    Context ctx;
    ArrayList<myPay> objects;

    public AdapterMyPays(Context context, ArrayList<myPay> products) {
        ctx = context;
        objects = products;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given; every field is set again below, so a reused row
        // shows nothing from its earlier item.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(ctx).inflate(R.layout.list_my_pays, parent, false);
        }
        final myPay p = objects.get(position);
        // The icon's URL is the base logoUrl followed by the icon path.
        Picasso.get().load(p.logoUrl + p.icon).into((ImageView) view.findViewById(R.id.myPayIcon));
        ((TextView) view.findViewById(R.id.myPayName)).setText(p.name);
        TextView account = view.findViewById(R.id.myPayAccount);
        // Formats the wallet_account string with paymentID; a row without one gets empty text and
        // is hidden next.
        account.setText(p.paymentID == null ? "" : ctx.getString(R.string.wallet_account, p.paymentID));
        account.setVisibility(p.paymentID == null ? View.GONE : View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // p is final so that the click handler opens the form for this row's item.
                Fragment form = new listServicesForCategoryPage();
                Bundle args = new Bundle();
                // The service is passed in its string form, together with the display name.
                args.putString("service", p.service.toString());
                args.putString("name", p.name);
                form.setArguments(args);
                ((FragmentActivity) ctx).getSupportFragmentManager().beginTransaction()
                        .add(R.id.fr_place, form).addToBackStack(null).commit();
            }
        });
        // add rather than replace leaves the list in place under the form, and addToBackStack lets
        // Back remove the form.
        return view;
    }
}
