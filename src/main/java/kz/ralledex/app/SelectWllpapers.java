/*
 * A screen that lets the user pick one of 41 wallpaper buttons and remembers the choice as a
 * string index under the key "wall" in the private preferences file "MY_PREFERENCESS".
 * onCreateView inflates the layout and makes the fragment's toolbar the activity's action bar with
 * an up arrow. It hides the activity's bottom navigation and attaches one shared click listener to
 * every button. A tap on a button stores its index through saveUserInfo and then pops the back
 * stack. The toolbar's navigation icon pops the back stack without storing anything, and the
 * options menu is emptied while this screen is shown.
 */
package kz.ralledex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class SelectWllpapers extends Fragment {
    /**
     * Each field is bound in onCreateView to the view with the matching id; the listener tells
     * buttons apart by view id, not by these fields.
     */
    ImageButton wl0, wl1, wl2, wl3, wl4, wl5, wl6, wl7, wl8, wl9;
    ImageButton wl10,wl11,wl12,wl13,wl14,wl15,wl16,wl17,wl18,wl19;
    ImageButton wl20,wl21,wl22,wl23,wl24,wl25,wl26,wl27,wl28,wl29;
    ImageButton wl30,wl31,wl32,wl33,wl34,wl35,wl36,wl37,wl38,wl39;
    ImageButton wl40;

    /**
     * Opened on the same preferences file that saveUserInfo writes to.
     */
    SharedPreferences sPref;
    Toolbar toolbar;
    RelativeLayout backgrounded;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment after a
     * configuration change or process restart.
     */
    public SelectWllpapers() {
    }
    /**
     * Writes one string entry to "MY_PREFERENCESS". Any exception, such as getActivity() returning
     * null once the fragment is detached, is caught and printed, so the choice is simply not
     * stored.
     */
    private void saveUserInfo(String key, String value) {
        try {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString(key, value);
            // commit() writes to disk synchronously on the calling thread, here the UI thread, and
            // its boolean result is ignored.
            edit.commit();
        }
        catch (Exception e) {e.printStackTrace();}
    }
    /**
     * One listener instance serves all 41 buttons. The switch maps id wlN to the string "N"; for
     * example, tapping wl17 stores "17", so stored values range from "0" to "40".
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.wl0:
                    saveUserInfo("wall", "0");
                    break;
                case R.id.wl1:
                    saveUserInfo("wall", "1");
                    break;
                case R.id.wl2:
                    saveUserInfo("wall", "2");
                    break;
                case R.id.wl3:
                    saveUserInfo("wall", "3");
                    break;
                case R.id.wl4:
                    saveUserInfo("wall", "4");
                    break;
                case R.id.wl5:
                    saveUserInfo("wall", "5");
                    break;
                case R.id.wl6:
                    saveUserInfo("wall", "6");
                    break;
                case R.id.wl7:
                    saveUserInfo("wall", "7");
                    break;
                case R.id.wl8:
                    saveUserInfo("wall", "8");
                    break;
                case R.id.wl9:
                    saveUserInfo("wall", "9");
                    break;
                case R.id.wl10:
                    saveUserInfo("wall", "10");
                    break;
                case R.id.wl11:
                    saveUserInfo("wall", "11");
                    break;
                case R.id.wl12:
                    saveUserInfo("wall", "12");
                    break;
                case R.id.wl13:
                    saveUserInfo("wall", "13");
                    break;
                case R.id.wl14:
                    saveUserInfo("wall", "14");
                    break;
                case R.id.wl15:
                    saveUserInfo("wall", "15");
                    break;
                case R.id.wl16:
                    saveUserInfo("wall", "16");
                    break;
                case R.id.wl17:
                    saveUserInfo("wall", "17");
                    break;
                case R.id.wl18:
                    saveUserInfo("wall", "18");
                    break;
                case R.id.wl19:
                    saveUserInfo("wall", "19");
                    break;
                case R.id.wl20:
                    saveUserInfo("wall", "20");
                    break;
                case R.id.wl21:
                    saveUserInfo("wall", "21");
                    break;
                case R.id.wl22:
                    saveUserInfo("wall", "22");
                    break;
                case R.id.wl23:
                    saveUserInfo("wall", "23");
                    break;
                case R.id.wl24:
                    saveUserInfo("wall", "24");
                    break;
                case R.id.wl25:
                    saveUserInfo("wall", "25");
                    break;
                case R.id.wl26:
                    saveUserInfo("wall", "26");
                    break;
                case R.id.wl27:
                    saveUserInfo("wall", "27");
                    break;
                case R.id.wl28:
                    saveUserInfo("wall", "28");
                    break;
                case R.id.wl29:
                    saveUserInfo("wall", "29");
                    break;
                case R.id.wl30:
                    saveUserInfo("wall", "30");
                    break;
                case R.id.wl31:
                    saveUserInfo("wall", "31");
                    break;
                case R.id.wl32:
                    saveUserInfo("wall", "32");
                    break;
                case R.id.wl33:
                    saveUserInfo("wall", "33");
                    break;
                case R.id.wl34:
                    saveUserInfo("wall", "34");
                    break;
                case R.id.wl35:
                    saveUserInfo("wall", "35");
                    break;
                case R.id.wl36:
                    saveUserInfo("wall", "36");
                    break;
                case R.id.wl37:
                    saveUserInfo("wall", "37");
                    break;
                case R.id.wl38:
                    saveUserInfo("wall", "38");
                    break;
                case R.id.wl39:
                    saveUserInfo("wall", "39");
                    break;
                case R.id.wl40:
                    saveUserInfo("wall", "40");
                    break;
                // A view whose id is none of the 41 stores nothing, but still falls through to
                // closing the screen below.
                default:
                    break;
            }

            // Runs after the save in every branch, so the previous screen returns whether or not a
            // value was written. popBackStack is asynchronous and takes effect on the next frame.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_select_wllpapers, container, false);
        sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);

        // The toolbar from this fragment's layout replaces the activity's action bar, so the up
        // arrow and the fixed title set next apply to it.
        toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Выбор обоев");
        // The up arrow leaves the screen the same way a selection does, but leaves the stored
        // "wall" value unchanged.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        backgrounded = view.findViewById(R.id.backgrounded);
        getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE).getString("theme", "");
        // The color is resolved through the current resources, so any configuration-qualified
        // variant of backgroundActivity is picked up automatically.
        backgrounded.setBackgroundColor(getResources().getColor(R.color.backgroundActivity));

        // The layout must contain all 41 ids. A missing one leaves its field null, and the
        // matching setOnClickListener call below throws.
        wl0 = view.findViewById(R.id.wl0);
        wl1 = view.findViewById(R.id.wl1);
        wl2 = view.findViewById(R.id.wl2);
        wl3 = view.findViewById(R.id.wl3);
        wl4 = view.findViewById(R.id.wl4);
        wl5 = view.findViewById(R.id.wl5);
        wl6 = view.findViewById(R.id.wl6);
        wl7 = view.findViewById(R.id.wl7);
        wl8 = view.findViewById(R.id.wl8);
        wl9 = view.findViewById(R.id.wl9);
        wl10 = view.findViewById(R.id.wl10);
        wl11= view.findViewById(R.id.wl11);
        wl12 = view.findViewById(R.id.wl12);
        wl13 = view.findViewById(R.id.wl13);
        wl14 = view.findViewById(R.id.wl14);
        wl15 = view.findViewById(R.id.wl15);
        wl16 = view.findViewById(R.id.wl16);
        wl17= view.findViewById(R.id.wl17);
        wl18 = view.findViewById(R.id.wl18);
        wl19 = view.findViewById(R.id.wl19);
        wl20 = view.findViewById(R.id.wl20);
        wl21= view.findViewById(R.id.wl21);
        wl22 = view.findViewById(R.id.wl22);
        wl23 = view.findViewById(R.id.wl23);
        wl24 = view.findViewById(R.id.wl24);
        wl25= view.findViewById(R.id.wl25);
        wl26 = view.findViewById(R.id.wl26);
        wl27 = view.findViewById(R.id.wl27);
        wl28 = view.findViewById(R.id.wl28);
        wl29= view.findViewById(R.id.wl29);
        wl30 = view.findViewById(R.id.wl30);
        wl31 = view.findViewById(R.id.wl31);
        wl32 = view.findViewById(R.id.wl32);
        wl33= view.findViewById(R.id.wl33);
        wl34 = view.findViewById(R.id.wl34);
        wl35 = view.findViewById(R.id.wl35);
        wl36 = view.findViewById(R.id.wl36);
        wl37= view.findViewById(R.id.wl37);
        wl38 = view.findViewById(R.id.wl38);
        wl39 = view.findViewById(R.id.wl39);
        wl40 = view.findViewById(R.id.wl40);

        // Every button gets the same listener; which value is saved depends only on the id of the
        // tapped view.
        wl0.setOnClickListener(clickListener);
        wl1.setOnClickListener(clickListener);
        wl2.setOnClickListener(clickListener);
        wl3.setOnClickListener(clickListener);
        wl4.setOnClickListener(clickListener);
        wl5.setOnClickListener(clickListener);
        wl6.setOnClickListener(clickListener);
        wl7.setOnClickListener(clickListener);
        wl8.setOnClickListener(clickListener);
        wl9.setOnClickListener(clickListener);
        wl10.setOnClickListener(clickListener);
        wl11.setOnClickListener(clickListener);
        wl12.setOnClickListener(clickListener);
        wl13.setOnClickListener(clickListener);
        wl14.setOnClickListener(clickListener);
        wl15.setOnClickListener(clickListener);
        wl16.setOnClickListener(clickListener);
        wl17.setOnClickListener(clickListener);
        wl18.setOnClickListener(clickListener);
        wl19.setOnClickListener(clickListener);
        wl20.setOnClickListener(clickListener);
        wl21.setOnClickListener(clickListener);
        wl22.setOnClickListener(clickListener);
        wl23.setOnClickListener(clickListener);
        wl24.setOnClickListener(clickListener);
        wl25.setOnClickListener(clickListener);
        wl26.setOnClickListener(clickListener);
        wl27.setOnClickListener(clickListener);
        wl28.setOnClickListener(clickListener);
        wl29.setOnClickListener(clickListener);
        wl30.setOnClickListener(clickListener);
        wl31.setOnClickListener(clickListener);
        wl32.setOnClickListener(clickListener);
        wl33.setOnClickListener(clickListener);
        wl34.setOnClickListener(clickListener);
        wl35.setOnClickListener(clickListener);
        wl36.setOnClickListener(clickListener);
        wl37.setOnClickListener(clickListener);
        wl38.setOnClickListener(clickListener);
        wl39.setOnClickListener(clickListener);
        wl40.setOnClickListener(clickListener);

        // The navigation bar is looked up in the activity's layout, not the fragment's, so this
        // requires the host activity to contain nav_view.
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        // The bar is hidden at once; its alpha is then set to 1 and animated to 0 over 300 ms, so
        // it ends fully transparent. Code that shows it again must restore both visibility and
        // alpha.
        navView.setVisibility(View.GONE);
        navView.setAlpha(1.0f);
        navView.animate().alpha(0.0f).setDuration(300).start();
        // Without this call, onCreateOptionsMenu below would never be invoked for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes items the activity has already added, leaving the toolbar with
        // only the up arrow and title.
        menu.clear();
    }
}
