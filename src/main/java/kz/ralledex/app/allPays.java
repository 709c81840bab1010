/*
 * Shows three tabbed child pages in a ViewPager and, through a toolbar search action, replaces
 * those tabs with a flat list of services whose names match the query. onCreateView builds the
 * toolbar, tabs and hidden search list. onCreateOptionsMenu wires the search field. On each text
 * change the listener parses the "myPays" JSON cached in shared preferences, refills foundServices
 * and notifies searchAdapter, which wraps that same list. The search reads only that cached text,
 * so its results are whatever the cache held when the query changed.
 */
package kz.ralledex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import kz.ralledex.app.adapterForList.adapter.AdapterMyPays;
import kz.ralledex.app.adapterForList.adapter.ViwePageAdapterPays;
import kz.ralledex.app.adapterForList.objected.myPay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class allPays extends Fragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    Toolbar toolbar;
    FrameLayout backed;
    AdapterMyPays searchAdapter;
    /**
     * Hidden at first; shown in place of the tabs and pager while the query is longer than one
     * character.
     */
    public ListView SerachServides;
    /**
     * Owned by this fragment and shared with searchAdapter, so filling it and calling
     * notifyDataSetChanged is how results reach the screen.
     */
    ArrayList<myPay> foundServices = new ArrayList<myPay>();
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_pays, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setTitle("Все платежи");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up navigation pops the activity's back stack, returning to whatever was shown
                // beneath this fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tabLayout = view.findViewById(R.id.tabsPays);
        viewPager = view.findViewById(R.id.viepage);
        SerachServides = view.findViewById(R.id.serachServidesed);
        searchAdapter = new AdapterMyPays(getActivity(),foundServices);
        // The child fragment manager is used because the pages are nested inside this fragment;
        // tab order follows the AddFragment calls, first to last.
        ViwePageAdapterPays adapter = new  ViwePageAdapterPays(getChildFragmentManager() );
        adapter.AddFragment(new myPays(),"Мои платежи");
        adapter.AddFragment(new categoryForPays(),"Все платежи");
        adapter.AddFragment(new trazaction(),"История платежей");
        viewPager.setAdapter(adapter);
        // Tabs take their titles from the adapter, so the strings passed to AddFragment become the
        // tab labels.
        tabLayout.setupWithViewPager(viewPager);

        backed = view.findViewById(R.id.backed);
        // Without this call onCreateOptionsMenu is never invoked and the search action never
        // appears.
        setHasOptionsMenu(true);
        SharedPreferences sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        String colorDes = sPref.getString("theme","");
                        backed.setBackgroundColor(getActivity().getResources().getColor(R.color.white));

        return  view;
    }
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first drops items other menu owners added, so only this fragment's menu shows.
        menu.clear();
            inflater.inflate(R.menu.menu_all_pays, menu);
        MenuItem item = menu.findItem(R.id.actionSearch);
        // Assumes the menu item's action view is the androidx SearchView; another view class would
        // fail this cast.
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Search runs as the text changes, so submitting adds nothing and default handling
                // is left in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // One character or none restores the tabs; for example "m" keeps the pager, while
                // "mo" switches to the result list.
                if(newText.length() > 1){
                    tabLayout.animate().alpha(0.0f).setDuration(500).start();
                    tabLayout.setVisibility(View.GONE);
                    viewPager.animate().alpha(0.0f).setDuration(500).start();
                    viewPager.setVisibility(View.GONE);
                    // Cleared on every keystroke so results from the previous query don't pile up;
                    // searchAdapter wraps this same list.
                    foundServices.clear();
                    SerachServides.setVisibility(View.VISIBLE);
                    SerachServides.animate().alpha(1.0f).setDuration(500).start();
                    SharedPreferences sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
                    String myPaysFirstLoading = sPref.getString("myPays","");
                    JSONObject json_data = null;
                    // An empty string means nothing is cached yet; the list then stays empty but
                    // is still notified below.
                    if(myPaysFirstLoading.length()>0){
                        try {
                            json_data= new JSONObject(myPaysFirstLoading);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        if(json_data!=null) {
                            try {
                                // Expected shape is result.categories[], each with a
                                // dataServices[] array whose entries carry name, icon, id and
                                // optionally autoPay and paymentID.
                                JSONArray CategoriesPays = json_data.getJSONObject("result").getJSONArray("categories");
                                for (int i = 0; i < CategoriesPays.length(); i++) {
                                    JSONArray services = CategoriesPays.getJSONObject(i).getJSONArray("dataServices");
                                    if(services.length()>0) {
                                        for (int t = 0; t < services.length(); t++) {
                                            // Case-insensitive substring match: the query "MOB"
                                            // lowercases to "mob" and matches a service named
                                            // "Mobile top-up"; a service listed in two categories
                                            // is added twice.
                                            if(services.getJSONObject(t).getString("name").toLowerCase().contains(newText.toLowerCase())){
                                                // autoPay and paymentID are optional; a missing one
                                                // stays null without dropping the service.
                                                Integer AutoPays = null;
                                                String paymentsID = null;
                                                try {
                                                    AutoPays  = services.getJSONObject(t).getInt("autoPay");

                                                } catch (JSONException | NullPointerException e){
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    paymentsID  = services.getJSONObject(t).getString("paymentID");

                                                } catch (JSONException | NullPointerException e){
                                                    e.printStackTrace();
                                                }
                                                // Arguments are evaluated left to right, so the
                                                // second argument gets the raw icon before put
                                                // replaces "icon" with the logos URL plus icon. The
                                                // object passed on carries the prefixed value. The
                                                // JSON is parsed fresh on every keystroke, so this
                                                // change never reaches the cached text.
                                                foundServices.add(new myPay(services.getJSONObject(t).getString("name"), services.getJSONObject(t).getString("icon"), new configApp(getActivity()).getLogosUrl(), services.getJSONObject(t).getInt("id"), services.getJSONObject(t).put("icon", new configApp(getActivity()).getLogosUrl() + services.getJSONObject(t).getString("icon")), "none", null, false, AutoPays,paymentsID));
                                            }
                                        }
                                    }
                                }
                                // Reached only if the scan finished without an exception;
                                // otherwise the list keeps its previous adapter, told below.
                                SerachServides.setAdapter(searchAdapter);
                            } catch (JSONException | NullPointerException e){
                                e.printStackTrace();
                            }
                        }
                    }
                    // The list was cleared and may be partly filled, so the adapter is told even
                    // when the scan stopped early.
                    searchAdapter.notifyDataSetChanged();
                } else {
                    // Query shortened to one character or cleared: the tabs fade back in and the
                    // result list is hidden, though foundServices keeps its last contents.
                    tabLayout.setVisibility(View.VISIBLE);
                    tabLayout.animate().alpha(1.0f).setDuration(500).start();
                    viewPager.setVisibility(View.VISIBLE);
                    viewPager.animate().alpha(1.0f).setDuration(500).start();
                    SerachServides.animate().alpha(0.0f).setDuration(500).start();
                    SerachServides.setVisibility(View.GONE);
                }
                // Returning false leaves the SearchView's default handling of the change in place.
                return false;
            }
        });
    }
}
