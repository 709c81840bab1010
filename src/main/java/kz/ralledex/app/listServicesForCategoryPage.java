/*
 * Shows one of two lists, chosen by the arguments. One is the input fields of a single service,
 * built into InpService rows for an InpInServiceAdapter. The other is a category's services,
 * turned into myPay rows for AdapterMyPays. In the field mode, onActivityResult writes a scanned
 * code into the EditText of the row named by the result's index.
 */
package kz.ralledex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kz.ralledex.app.adapterForList.adapter.AdapterMyPays;
import kz.ralledex.app.adapterForList.adapter.InpInServiceAdapter;
import kz.ralledex.app.adapterForList.objected.InpService;
import kz.ralledex.app.adapterForList.objected.myPay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * With "data" (a category's services) and "name": the services, a tap opens a service. With
 * "service" (one service) and "name": that service's input rows, from its "fields"; a scanned
 * code (barcodeScanner, request 1) goes into row "index".
 */
public class listServicesForCategoryPage extends Fragment {
    ListView list;
    /**
     * Set only in the field mode; onActivityResult checks it, so results in the service mode are
     * ignored.
     */
    InpInServiceAdapter form;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_services_for_category_page, container, false);
        ((TextView) view.findViewById(R.id.titleServices)).setText(getArguments().getString("name"));
        list = view.findViewById(R.id.listServices);
        try {
            // When both arguments are present, "service" wins.
            if (getArguments().getString("service") != null) {
                JSONArray fields = new JSONObject(getArguments().getString("service")).getJSONArray("fields");
                ArrayList<InpService> rows = new ArrayList<>();
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject f = fields.getJSONObject(i);
                    // Optional keys become null or defaults, and min and max stay null when
                    // absent. A missing "type" throws and leaves the list without an adapter.
                    rows.add(new InpService(f.optString("name"), f.optBoolean("qr"), f.optString("defaultValue", null), f.getString("type"),
                            f.optString("placeHolder"), f.optString("mask", null), f.has("min") ? f.getInt("min") : null,
                            f.has("max") ? f.getInt("max") : null, f.optString("function", null), f.optJSONArray("select")));
                }
                form = new InpInServiceAdapter(getActivity(), rows);
                list.setAdapter(form);
            } else {
                JSONArray services = new JSONArray(getArguments().getString("data"));
                ArrayList<myPay> items = new ArrayList<>();
                String logos = new configApp(getActivity()).getLogosUrl();
                for (int i = 0; i < services.length(); i++) {
                    // ofService also rewrites each service's icon in the parsed array to the full
                    // logo URL.
                    items.add(myPay.ofService(services.getJSONObject(i), logos));
                }
                list.setAdapter(new AdapterMyPays(getActivity(), items));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && form != null && data != null) {
            // getChildAt counts only rows on screen, so the index is shifted by the first visible
            // position: index 5 with row 3 at the top gives child 2. A row scrolled off gives
            // null, and the text is dropped.
            View row = list.getChildAt(Integer.parseInt(data.getStringExtra("index")) - list.getFirstVisiblePosition());
            if (row != null) {
                ((EditText) row.findViewById(R.id.addInp)).setText(data.getStringExtra("text"));
            }
        }
    }
}
