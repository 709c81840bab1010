/*
 * Lists the services the user has saved from the catalogue JSON cached in SharedPreferences, and
 * rebuilds the list whenever the "myPays" entry changes while the view exists. load refills the
 * one list the adapter holds, so the adapter only needs a notify.
 */
package kz.ralledex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kz.ralledex.app.adapterForList.adapter.AdapterMyPays;
import kz.ralledex.app.adapterForList.objected.myPay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Мои платежи": the services of the cached catalogue (prefs "myPays", written by categoryForPays)
 * that the user has an account or an auto-payment for; shown again whenever the cache changes.
 */
public class myPays extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    ArrayList<myPay> mine = new ArrayList<>();
    AdapterMyPays adapter;
    SharedPreferences sPref;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView list = new ListView(getContext());
        list.setBackgroundColor(getResources().getColor(R.color.white));
        adapter = new AdapterMyPays(getActivity(), mine);
        list.setAdapter(adapter);
        sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        // Registered here and unregistered in onDestroyView, so changes only reach a fragment that
        // has a view.
        sPref.registerOnSharedPreferenceChangeListener(this);
        load();
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("myPays".equals(key)) {
            load();
        }
    }

    private void load() {
        // Cleared first, so each reload replaces the rows instead of adding to them.
        mine.clear();
        String logos = new configApp(getActivity()).getLogosUrl();
        try {
            // An empty or missing cache fails to parse and leaves the list empty; the expected
            // shape is result.categories[].dataServices[].
            JSONArray categories = new JSONObject(sPref.getString("myPays", "")).getJSONObject("result").getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) {
                JSONArray services = categories.getJSONObject(i).getJSONArray("dataServices");
                for (int t = 0; t < services.length(); t++) {
                    JSONObject s = services.getJSONObject(t);
                    if (s.has("autoPay") || s.has("paymentID")) {
                        // Each load parses a fresh JSON object, so the in-place icon rewrite in
                        // ofService never prefixes the logo URL twice.
                        mine.add(myPay.ofService(s, logos));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a parse error, so cleared rows disappear.
        adapter.notifyDataSetChanged();
    }
}
