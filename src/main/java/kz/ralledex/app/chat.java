/*
 * Shows the conversation list: loadData asks the server for each conversation's last message,
 * changedModel turns every result row into a ModelChats, and the RecyclerView shows mDataset, or
 * foundDataset while a search filter is on. A tap opens a person's dialog or a group chat, a long
 * press opens an info screen, and a share waiting in the startTabs activity goes to the first chat
 * opened. A WebSocketEcho, started once per fragment instance, keeps one socket in the static wp
 * and sends an init command when it opens. It hands every text frame to the open screens it finds
 * by fragment tag, and this list answers message and status commands by loading again.
 */
package kz.ralledex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kz.ralledex.app.adapterForList.adapter.FixedRecyclerView;
import kz.ralledex.app.adapterForList.adapter.ListMessageAdapter;
import kz.ralledex.app.adapterForList.objected.ModelChats;
import kz.ralledex.app.newest.IntAuthReg;
import kz.ralledex.app.room.AppDatabase;
import kz.ralledex.app.room.SaveDao;
import kz.ralledex.app.room.Saves;
import kz.ralledex.app.ui.main.RecyclerTouchListener;
import kz.ralledex.app.ui.main.Vibration;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The views are bound in onCreateView. loadData, the click listeners and the socket callbacks all
 * use the views and lists set there, so they assume the view has already been created.
 */
public class chat extends Fragment {
    public AppDatabase db;
    TextView testedText;
    private FixedRecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter mAdapter;
    private final OkHttpClient client = new OkHttpClient();
    SwipeRefreshLayout pullToRefresh;
    /**
     * Every row from the last successful load, in server order; search reads it but never shrinks
     * it.
     */
    ArrayList<ModelChats> mDataset = new ArrayList<>();
    /**
     * Rows of mDataset whose name or last message contains the search text, rebuilt on each change
     * of the query.
     */
    ArrayList<ModelChats> foundDataset = new ArrayList<>();
    ImageButton btnAddChats;
    FragmentTransaction fTrans;
    Vibration vibration = new Vibration();
    Boolean loadingChats = false;
    /**
     * True while the search box holds text. The click handlers then read rows from foundDataset,
     * because positions then index the filtered adapter.
     */
    public Boolean searched = false;
    WebSocketEcho socketListener;
    /**
     * The live socket, static so that every instance of this list and the other screens share one;
     * set in onOpen and cancelled before a new socket is opened.
     */
    public static WebSocket wp;

    /**
     * Starts true and is rewritten by each isInternetAvailable call; loadData and the click
     * handlers read it to decide whether to touch the network.
     */
    public boolean isOnline = true;

    SharedPreferences sPref;

    /**
     * Set true by the socket listener once a frame with a non-empty cmd arrives, and false again
     * on an out command or whenever the list view is created.
     */
    public static boolean inicialize;
    public SaveDao saveDao;

    OkHttpClient socketClient;

    ConstraintLayout chatLayout;
    Toolbar toolbar;

    String userId = null;

    /**
     * A share handed over by the startTabs activity when this view was created, passed on with the
     * first chat the user opens.
     */
    String shareType = null;
    String shareData = null;
    Integer comt = 0;

    /**
     * The result array of the latest parsed response, whether it came from the server or from the
     * Room cache.
     */
    public JSONArray listMessage;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        // A fresh view counts as not initialized until the socket reports a command.
        inicialize = false;

        Log.e("UNIQ", new configApp(getActivity()).returnUniq());

        db = MainApp.getInstance().getDatabase();

        saveDao = db.saveDao();

        // Runs before loadData so that isOnline reflects a fresh lookup when loadData checks it
        // further down.
        isInternetAvailable();

        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View v = getActivity().getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (v == null) {
            v = new View(getContext());
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // The toolbar becomes the activity's action bar, so the menu built in onCreateOptionsMenu,
        // with its search box, appears in it.
        toolbar = view.findViewById(R.id.toolbarChat);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        toolbar.setTitle("Чат Indigo24");

        pullToRefresh = view.findViewById(R.id.swipeRefreshLayoutId);
        // A pull runs loadData again. loadData switches the spinner on itself, and each of its
        // outcomes switches it off.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Picasso.get();

                recyclerView.clearDisappearingChildren();

                loadData();
            }
        });


        // One socket per fragment: a view created again (back from a chat) keeps the open one.
        if(socketListener == null){
            socketListener = new WebSocketEcho();
            socketListener.run();
        }

        // loadData is called before recyclerView and mAdapter are assigned below. Its response is
        // handled in a Runnable posted to the main looper, which cannot run until this method,
        // itself on the main thread, returns, so both are set by then.
        loadData();

        fTrans = getActivity().getSupportFragmentManager().beginTransaction();

        // The same preferences file holds the stored UserInfo and each dialog's cached messages,
        // read when a chat opens.
        sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);

        recyclerView = view.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The hosting activity must be startTabs, or this cast throws.
        startTabs activity = (startTabs) getActivity();

        // Copied only when the activity has a share pending; otherwise this fragment's fields keep
        // what they already held.
        if(activity.shareType != null){

            shareType = activity.shareType;
            shareData = activity.shareData;

        }

        btnAddChats = view.findViewById(R.id.btnAddChats);

        btnAddChats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A FragmentTransaction can be committed only once, so every navigation begins a
                // new one instead of reusing the one begun when the view was created.
                fTrans = getActivity().getSupportFragmentManager().beginTransaction();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The add-chat screen needs contacts access. Without it, READ_CONTACTS is
                        // requested with request code 123, and the screen opens here only if the
                        // check then passes.
                        if(checkContactsPermission()){
                            try {
                                fTrans.replace(R.id.fr_place, new add_chats()).addToBackStack(null).commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else{
                            requestPermissions( new String[] { Manifest.permission.READ_CONTACTS }, 123);
                            if(checkContactsPermission()) {
                                fTrans.replace(R.id.fr_place, new add_chats()).addToBackStack(null).commit();
                            }
                        }
                    }
                });
            }
        });

        // The adapter wraps mDataset itself, so loadData refills that same list and only has to
        // notify the adapter.
        mAdapter = new ListMessageAdapter(getContext(), mDataset);
        searched = false;

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);


        // Taps and long presses come through RecyclerTouchListener, and the position it passes
        // indexes whichever list the adapter currently shows.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The rows shown: the search's while a filter is on.
                ArrayList<ModelChats> mDataset = searched ? foundDataset : chat.this.mDataset;

                // Refreshes isOnline before the row is opened, waiting for the lookup to finish.
                isInternetAvailable();

                try {
                    // Only chat and group rows open a screen. Any other type, such as the chanel
                    // type changedModel gives channel rows, falls through to the not-available
                    // toast at the end.
                    if (mDataset.get(position).chatType.equals("chat")) {

                        Bundle bundle = new Bundle();

                        // Each userInfo field is copied in its own try, so a missing key leaves
                        // just that entry out of the bundle and the dialog still opens.
                        try { bundle.putString("phone", mDataset.get(position).userInfo.getString("phone") ); } catch (JSONException | NullPointerException e) {e.printStackTrace();}

                        try { bundle.putString("name", mDataset.get(position).userInfo.getString("name") ); } catch (JSONException | NullPointerException e) {e.printStackTrace();}

                        try { bundle.putString("avatar", mDataset.get(position).userInfo.getString("avatar") ); } catch (JSONException | NullPointerException e) {e.printStackTrace();}

                        try { if(mDataset.get(position).userInfo.has("colorBack")){
                            bundle.putString("colorBack", mDataset.get(position).userInfo.getString("colorBack"));
                        } } catch (JSONException | NullPointerException e) { e.printStackTrace(); }


                        try { if(mDataset.get(position).userInfo.has("colorText")){
                            bundle.putString("colorText", mDataset.get(position).userInfo.getString("colorText"));
                        } } catch (JSONException | NullPointerException e) { e.printStackTrace(); }

                        // The person's server id comes from the ID key of userInfo, not from the
                        // row itself.
                        try { bundle.putString("id", mDataset.get(position).userInfo.getString("ID") ); } catch (JSONException | NullPointerException e) {e.printStackTrace();}

                        // The dialog's own cache, kept by dialogUser under the contact's phone.
                        try { bundle.putString("array", sPref.getString(mDataset.get(position).userInfo.getString("phone"), null) ); } catch (JSONException | NullPointerException e) {e.printStackTrace();}

                        Fragment fragmentNew = new dialogUser();

                        if(isOnline) {
                            fragmentNew.setArguments(bundle);

                            fTrans = getActivity().getSupportFragmentManager().beginTransaction();

                            if(checkChatPermissions()){

                                startTabs activity = (startTabs) getActivity();

                                // A share still pending in the activity goes to this chat as
                                // typeShare and dataShare. The activity's copy is then cleared, so
                                // no later chat receives it again.
                                if(activity.shareType != null){

                                    bundle.putString("typeShare", shareType);
                                    bundle.putString("dataShare", shareData);

                                    activity.shareType = null;
                                    activity.shareData = null;

                                }

                                // The tag chat is how WebSocketEcho.onMessage finds this dialog in
                                // order to forward socket frames to it.
                                fTrans.replace(R.id.fr_place, fragmentNew,"chat").addToBackStack(null).commit();
                            }else{
                                // Asks for storage, camera and contacts access with request code
                                // 234; on this path the dialog opens only if the check that
                                // follows passes.
                                requestPermissions( new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA, android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS, }, 234);
                                if(checkChatPermissions()) {
                                    startTabs activity = (startTabs) getActivity();

                                    if(activity.shareType != null){

                                        bundle.putString("typeShare", shareType);
                                        bundle.putString("dataShare", shareData);

                                        activity.shareType = null;
                                        activity.shareData = null;

                                    }

                                    fTrans.replace(R.id.fr_place, fragmentNew).addToBackStack(null).commit();
                                }
                            }
                        }else{
                            // Offline, nothing opens and only a toast is shown.
                            Toast.makeText(getActivity(), "Интернет отсувствует", Toast.LENGTH_SHORT).show();
                        }
                        return;

                    } else if (mDataset.get(position).chatType.equals("group")) {

                        // Group rows follow the same rules as person rows: the online check, the
                        // permission check and the one-time hand-off of a pending share.
                        if(isOnline) {
                            Bundle bundle = new Bundle();

                            bundle.putString("name", mDataset.get(position).name);
                            bundle.putString("avatar", mDataset.get(position).avatar);
                            // For groups, the server's groupID (held in groupOrChannelId) is what the
                            // group screen receives as "id".
                            bundle.putString("id", String.valueOf(mDataset.get(position).groupOrChannelId));

                            Fragment fragmentNew = new groupChat();
                            fragmentNew.setArguments(bundle);

                            fTrans = getActivity().getSupportFragmentManager().beginTransaction();

                            if (checkChatPermissions()) {

                                startTabs activity = (startTabs) getActivity();

                                if(activity.shareType != null){

                                    bundle.putString("typeShare", shareType);
                                    bundle.putString("dataShare", shareData);

                                    activity.shareType = null;
                                    activity.shareData = null;

                                }

                                // The groupChat tag lets the socket listener find this screen and
                                // forward frames to it.
                                fTrans.replace(R.id.fr_place, fragmentNew, "groupChat").addToBackStack(null).commit();
                            } else {
                                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA, android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS,}, 234);
                                if (checkChatPermissions()) {

                                    startTabs activity = (startTabs) getActivity();

                                    if(activity.shareType != null){

                                        bundle.putString("typeShare", shareType);
                                        bundle.putString("dataShare", shareData);

                                        activity.shareType = null;
                                        activity.shareData = null;

                                    }

                                    fTrans.replace(R.id.fr_place, fragmentNew).addToBackStack(null).commit();
                                }
                            }
                        }else{
                            Toast.makeText(getActivity(), "Интернет отсувствует", Toast.LENGTH_SHORT).show();
                        }
                        return;

                    }

                } catch (Exception e){
                    // Any exception while reading the row, such as a null chatType, ends the tap
                    // here without a toast.
                    e.printStackTrace();
                    return;
                }

                try {
                    // Reached only for rows whose type is neither chat nor group.
                    Toast.makeText(getContext(), "Данный метод временно не доступен", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLongClick(View view, final int position) {
                // Same row source as a tap: the filtered list while a search is on.
                final ArrayList<ModelChats> mDataset = searched ? foundDataset : chat.this.mDataset;

                // A short vibration confirms the long press before the menu appears.
                vibration.vibro(getContext(),50);

                //Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(getContext(), view);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.popup_list_chats, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if(item.getItemId() == R.id.menu4){
                            Bundle bundle = new Bundle();

                            String phoneStr = null;

                            // Group rows carry no person's phone, so the phone is passed as null
                            // for them.
                            if(!mDataset.get(position).chatType.equals("group")) {
                                try {
                                    phoneStr = mDataset.get(position).userInfo.getString("phone");
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }

                            bundle.putString("phone", phoneStr );

                            bundle.putString("name", mDataset.get(position).name );

                            bundle.putString("avatar", mDataset.get(position).avatar );

                            // A group row opens the group's info, as the group chat's menu does.
                            boolean group = mDataset.get(position).chatType.equals("group");

                            // Example: a group row with groupOrChannelId 12 passes id 12 and type
                            // group, while a person's row passes the row's id and type chat.
                            bundle.putString("id", String.valueOf(group ? mDataset.get(position).groupOrChannelId : mDataset.get(position).id) );

                            bundle.putString("type", group ? "group" : "chat" );

                            Fragment fragmentNew = new userInfoChat();
                            fragmentNew.setArguments(bundle);

                            fTrans = getActivity().getSupportFragmentManager().beginTransaction();
                            // Only a group's info screen gets the tag groupInfo, under which the
                            // socket listener looks it up to forward frames.
                            fTrans.replace(R.id.fr_place, fragmentNew, group ? "groupInfo" : null).addToBackStack(null).commit();
                        } else {

                            try {
                                Toast.makeText(getContext(), "Даный метод временно не доступен", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                try {
                                    e.printStackTrace();
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }

                        }
                        // false is returned for every item, whether or not it was handled.
                        return false;
                    }
                });

                popup.show(); //showing popup menu

        }
        }));

        setHasOptionsMenu(true);

        SharedPreferences prodPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);

        String themeString = prodPref.getString("theme", "");

        chatLayout = view.findViewById(R.id.chatedFragment);

        chatLayout.setBackgroundColor(getResources().getColor(R.color.backgroundActivity));

        return  view;
    }

    @Override
    public void onResume() {

        // A screen opened from this list may have hidden the bottom navigation. It is shown again
        // with a fade from fully transparent to opaque over 300 milliseconds, and nothing happens
        // when it is already visible.
        final BottomNavigationView bottomNavigationView = getActivity().findViewById(R.id.nav_view);
        if(bottomNavigationView.getVisibility() == View.GONE) {
            bottomNavigationView.setVisibility(View.VISIBLE);
            bottomNavigationView.setAlpha(0.0F);
            bottomNavigationView.animate().alpha(1.0F).setDuration(300).start();
        }
        super.onResume();
    }

    /**
     * True when READ_CONTACTS is granted to this app or its caller.
     */
    private boolean checkContactsPermission()
    {
        String permission = Manifest.permission.READ_CONTACTS;
        int res = getContext().checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * True only if all four are granted: camera, both storage permissions and contacts reading. A
     * single refusal fails the check.
     */
    private boolean checkChatPermissions()
    {
        int res = getContext().checkCallingOrSelfPermission(android.Manifest.permission.CAMERA);
        int res2 = getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int res3 = getContext().checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int res4 = getContext().checkCallingOrSelfPermission(android.Manifest.permission.READ_CONTACTS);
        return (res == PackageManager.PERMISSION_GRANTED && res2 == PackageManager.PERMISSION_GRANTED && res3 == PackageManager.PERMISSION_GRANTED && res4 == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Plays the raw notification sound once; the socket listener calls it on each newMessage
     * frame.
     */
    public void audioPlayer(){
        //set up MediaPlayer
        MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.ios_whatsapp_message);

        mp.start();
    }

    /**
     * Resolves a public host name on a thread of its own, since Android refuses network work on
     * the main thread that calls this; the caller waits for the answer. Any successful lookup
     * sets isOnline to true and returns true. Any exception sets it to false.
     */
    public boolean isInternetAvailable() {
        try {
            // The host name comes from the ralledex.probe system property when that property is
            // set.
            FutureTask<InetAddress> lookup = new FutureTask<>(() -> InetAddress.getByName(System.getProperty("ralledex.probe", "google.com")));
            new Thread(lookup).start();
            // get blocks until the background lookup ends. A failed lookup surfaces here as an
            // ExecutionException and lands in the catch below.
            InetAddress ipAddr = lookup.get();
            if (ipAddr.equals("")) {
                isOnline = true;
                return false;
            } else {
                isOnline = true;
                return true;
            }

        } catch (Exception e) {
            isOnline = false;
            return false;
        }
    }

    /**
     * Fetches the last message of every conversation and rebuilds the list. The request carries
     * the unique value from the stored UserInfo JSON. The response is parsed on the main thread,
     * cached once in Room and mapped row by row through changedModel.
     */
    public void loadData() {

        SharedPreferences sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);

        String unique = "";

        String UserInfo = sPref.getString("UserInfo", "");

        // If UserInfo is absent, unparsable or lacks unique, the request goes out with an empty
        // unique.
        try {
            JSONObject userInfo = new JSONObject(UserInfo);
            unique = userInfo.getString("unique");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        Log.e("ERA555", unique);

        pullToRefresh.setRefreshing(true);

        // Offline, no request is made and the spinner is switched off at once.
        if (!isOnline) {
            Log.e("ERA", "11111");
            pullToRefresh.setRefreshing(false);
        } else {

            // A new Retrofit instance is built for each load, against the domain that configApp
            // returns.
            Retrofit retrofit = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(new configApp(getActivity()).returnDomain())
                    .build();

            IntAuthReg api = retrofit.create(IntAuthReg.class);
            retrofit2.Call<ResponseBody> call = api.getMessagesLast(unique);

            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                    if (response.isSuccessful()) {

                        // loadingChats is cleared on every outcome: success, HTTP error and
                        // failure.
                        loadingChats = false;

                        // Parsing and list changes are posted to the main looper, the thread on
                        // which the adapter and the spinner may be touched.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                pullToRefresh.setRefreshing(false);
                                try {
                                    JSONObject rootObject = new JSONObject(response.body().string());
                                    Boolean success = rootObject.getBoolean("success");
                                    // A false success shows the server's message, but parsing goes
                                    // on, so result is still read.
                                    if (!success) {
                                        try {
                                            Toast.makeText(getContext(), rootObject.getString("message"), Toast.LENGTH_SHORT).show();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The avatar prefix that group screens join to members' avatars.
                                    sPref.edit().putString("defAva", rootObject.optString("avatarURL")).apply();

                                    // getJSONArray throws when result is missing, which skips the
                                    // rest of the update through the JSONException catch.
                                    listMessage = rootObject.getJSONArray("result");

                                    Log.e("ERA5555555555", rootObject.toString() + " !!!");

                                    if (listMessage != null) {
                                        if (listMessage.length() > 0) {

                                            // Room keeps the cached response in the first Saves
                                            // row. With no row at all, the list is not rebuilt
                                            // from this response.
                                            List<Saves> allSaves = saveDao.getAllSaves();

                                            if(allSaves.size() > 0){

                                                // The full response is cached only while the stored
                                                // value is empty, so the first non-empty response
                                                // stays cached and later ones do not replace it.
                                                if(allSaves.get(0).getLastChats().isEmpty()){

                                                    allSaves.get(0).setLastChats(rootObject.toString());
                                                    saveDao.update(allSaves.get(0));

                                                }

                                                // Cleared just before the refill so rows are not
                                                // duplicated across reloads; every row gets the
                                                // avatarURL prefix from this response.
                                                mDataset.clear();

                                                for (int i = 0; i < listMessage.length(); i++) {
                                                    JSONObject row = listMessage.getJSONObject(i);

                                                    mDataset.add(changedModel(row, rootObject.getString("avatarURL")));

                                                }

                                                mAdapter.notifyDataSetChanged();
                                            }
                                        }

                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // HTTP error: no toast, the spinner just stops.
                        loadingChats = false;
                        pullToRefresh.setRefreshing(false);
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    try {
                        loadingChats = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pullToRefresh.setRefreshing(false);
                }

            });

        }


    }

    /**
     * Rebuilds the list from the response cached in the first Saves row, without the network,
     * using the same row mapping as loadData. At least one Saves row must exist. If the cached
     * text does not parse, listMessage keeps the array it held before and the loop walks that one.
     */
    private void setChat(){
        mDataset.clear();

        List<Saves> allSaves = saveDao.getAllSaves();

        try {
            listMessage = new JSONObject(allSaves.get(0).getLastChats()).getJSONArray("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < listMessage.length(); i++) {
            try {
                JSONObject row = listMessage.getJSONObject(i);

                // The cached response is parsed again for each row just to read avatarURL.
                mDataset.add(changedModel(row, new JSONObject(allSaves.get(0).getLastChats()).getString("avatarURL")));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        mAdapter.notifyDataSetChanged();
        pullToRefresh.setRefreshing(false);
    }

    /**
     * A second route to the same list: an OkHttp form POST to get/messages/last with the app's
     * unique and the given customer id. A successful response is stored in preferences as
     * listChats and avatarUrl. It then replaces mDataset when its result array is non-empty.
     */
    private void getMessagesLast(String custId){

        String url = new configApp(getActivity()).returnDomain() + "get/messages/last";

        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");

        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("unique", new configApp(getActivity()).returnUniq() )
                .addFormDataPart("customerID", custId )
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(body)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback(){

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadingChats = false;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, final okhttp3.Response response) throws IOException{

                if(response.isSuccessful()){

                    loadingChats = false;
                    // The body is read on OkHttp's callback thread, before the post, and handed to
                    // the main thread as a plain string.
                    final String reply = response.body().string();

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                JSONObject rootObject = new JSONObject(reply);
                                Boolean success = rootObject.getBoolean("success");
                                if(!success) {
                                    try {
                                        Toast.makeText(getContext(), rootObject.getString("message"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }

                                JSONArray jsonArray = rootObject.getJSONArray("result");

                                try {

                                    sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);

                                    SharedPreferences.Editor ed = sPref.edit();

                                    ed.putString("listChats", jsonArray.toString());
                                    ed.putString("avatarUrl", rootObject.getString("avatarURL"));
                                    // commit writes the preferences synchronously, unlike apply.
                                    ed.commit();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // An empty result leaves the list as it was.
                                if(jsonArray.length() > 0){

                                    mDataset.clear();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject row = jsonArray.getJSONObject(i);

                                        mDataset.add(changedModel(row, rootObject.getString("avatarURL")));

                                    }

                                    mAdapter.notifyDataSetChanged();

                                }


                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    loadingChats = false;
                }


            }

        });

    }

    /**
     * Maps one result row to a ModelChats. Each field is read in its own try, so a missing or
     * mistyped key leaves only that field at its default. Example with url base/: a row with
     * avatar a.png, inOut out, status 2, groupID 5 and channelID 0 gives avatar base/a.png, status
     * 2, type group and id 5.
     */
    public ModelChats changedModel(JSONObject row, String url){

        String avatar = null;

        String title = null;

        try {
            if(row.has("title")){
                title = row.getString("title");
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        String message = null;
        try { message = row.getString("message"); } catch (JSONException | NullPointerException e) { e.printStackTrace(); }

        String type = null;
        try { type = row.getString("type"); } catch (JSONException | NullPointerException e) { e.printStackTrace(); }

        String created = null;
        try { created = row.getString("created"); } catch (JSONException | NullPointerException e) { e.printStackTrace(); }

        try {
            if(row.has("avatar")){
                // The row holds only an avatar path, which is joined to the prefix the response
                // gives in avatarURL.
                avatar = url + row.getString("avatar");
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        String inOut = null;
        try { inOut = row.getString("inOut"); } catch (JSONException | NullPointerException e) { e.printStackTrace(); }

        // 6 is kept when the row has no status, when inOut is missing and when inOut is in; only
        // rows with another inOut keep their own status. Example: inOut in with status 2 ends as
        // 6.
        int status = 6;
        try { status = row.getInt("status"); } catch (JSONException | NullPointerException e) { e.printStackTrace(); }

        try {
            if(row.getString("inOut").equals("in")){
                status = 6;
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            status = 6;
        }

        int groupOrChannelId = 0;
        String chatType = "chat";

        // channelID is checked after groupID. A row with both non-zero ends up as "chanel"
        // carrying the channel id. A row with neither key stays "chat" with groupOrChannelId 0.
        try { if (row.getInt("groupID") != 0) {
            groupOrChannelId = row.getInt("groupID");
            chatType = "group";
        } } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        try { if (row.getInt("channelID") != 0) {
            groupOrChannelId = row.getInt("channelID");
            chatType = "chanel";
        } } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        String updated = null;

        try { if (row.has("updated")) { updated = row.getString("updated"); } } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        JSONObject userInfoObj = null;

        try {

            // The avatar in userInfo is overwritten with the full avatar built above. When the row
            // had none, putting null removes the avatar key, and a tap then leaves avatar out of
            // the bundle.
            if (row.has("userInfo")) {
                JSONObject jsonObject = row.getJSONObject("userInfo");
                jsonObject.put("avatar", avatar);
                userInfoObj = jsonObject;
            }

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // Rows without an unread count get zero.
        Integer unread = 0;

        try {
            if(row.has("unread")){ unread = row.getInt("unread"); }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        return new ModelChats(
                1,
                title,
                message,
                type,
                status,
                created,
                avatar,
                groupOrChannelId,
                false,
                userInfoObj,
                chatType,
                updated,
                unread,
                inOut
        );

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Both items open a full screen in fr_place with a back stack entry, and the item is still
        // passed on to super.
        if(id == R.id.addGroup){
            fTrans = getActivity().getSupportFragmentManager().beginTransaction();
            fTrans.replace(R.id.fr_place, new createGroup()).addToBackStack(null).commit();
        }else if(id == R.id.wallpaperChange){
            fTrans = getActivity().getSupportFragmentManager().beginTransaction();
            fTrans.replace(R.id.fr_place, new SelectWllpapers()).addToBackStack(null).commit();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The activity's menu may already hold items from another screen, so it is cleared before
        // this fragment's menu is inflated.
        menu.clear();

        inflater.inflate(R.menu.chat_menu,menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.actionSearch).getActionView();
        //обявляем слушателя изменений введенного текста в search
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Non-empty text filters the list, and empty text restores the full one.
                if(newText.length() > 0){
                    searched = true;
                    foundDataset.clear();
                    for(int i = 0; i < mDataset.size(); i++){

                        String lastMessage = null;
                        try { lastMessage = mDataset.get(i).lastMessage; } catch (Exception e) { e.printStackTrace(); }


                        String name = null;
                        try { name = mDataset.get(i).name; } catch (Exception e) { e.printStackTrace(); }


                        // Rows with no name or no last message are never matched.
                        if (lastMessage != null && name != null) {

                            // A plain case-sensitive substring test on either field. Example: the
                            // query an keeps a row named Dana but drops one named ANNA.
                            if (lastMessage.indexOf(newText) != -1 || mDataset.get(i).name.indexOf(newText) != -1) {
                                foundDataset.add(mDataset.get(i));
                            }

                        }
                    }

                    // Filtering swaps in a new adapter over foundDataset. mDataset stays complete,
                    // so clearing the query restores every row.
                    mAdapter = new ListMessageAdapter(getContext(), foundDataset);
                    recyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter = new ListMessageAdapter(getContext(), mDataset);
                    recyclerView.setAdapter(mAdapter);
                    searched = false;
                }
                // false lets the SearchView carry on with its own handling.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {

                // Submitting adds nothing to the filter already applied on each keystroke.
                return false;
            }
        });
    }

    /**
     * Called by the socket listener when this list is found under the tag ChatList. Each of
     * newMessage, sendStatus and messageStatus reloads the whole list from the server instead of
     * patching one row. Other commands and text that does not parse are ignored.
     */
    public void onMessageSocket(WebSocket webSocket, String string){


        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                JSONObject row;

                try {
                    row = new JSONObject(string);
                    String cmd = row.getString("cmd");

                    if(cmd.equals("newMessage")){
                        loadData();
                    }

                    if(cmd.equals("sendStatus")){
                        loadData();
                    }

                    if(cmd.equals("messageStatus")){
                        loadData();
                    }

                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Listener for the single app socket: run opens it, onOpen registers the user, and onMessage
     * hands each text frame to every screen it finds by tag.
     */
    public class WebSocketEcho extends WebSocketListener {

        OkHttpClient client;

        private void run() {
            // In OkHttp a read timeout of 0 means none, so a quiet socket is not closed for lack
            // of frames.
            client = new OkHttpClient.Builder()
                    .readTimeout(0,  TimeUnit.MILLISECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(new configApp(getActivity()).returnWssDomain())
                    .build();

            // The socket of an earlier list (the tab left and come back to) is let go: one
            // socket at a time.
            if (wp != null) {
                wp.cancel();
            }

            // newWebSocket returns at once; the connection is made in the background and reported
            // to onOpen or onFailure.
            client.newWebSocket(request, this);

            // Shut down the dispatcher's executor.
            client.dispatcher().executorService().shutdown();
        }

        @Override public void onOpen(WebSocket webSocket, okhttp3.Response response) {

            try {
                // Published in the static field so that other screens can send over this same
                // socket.
                wp = webSocket;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The frame sent looks like {"cmd":"init","data":{"userID":id}}, with the id taken
            // from configApp.getMyid.
            JSONObject init = new JSONObject();

            try {
                init.put("cmd", "init");
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            JSONObject data = new JSONObject();

            try {
                data.put("userID", new configApp(getActivity()).getMyid());
                init.put("data", data);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            Log.e("ERA555", new configApp(getActivity()).getMyid());

            // Sent through wp, which was set to this socket just above.
            wp.send(init.toString());
        }

        /**
         * Runs on OkHttp's socket thread. Flag changes and the sound are posted to the main
         * thread, while the raw text is forwarded at once to up to four screens looked up by tag:
         * chat for a dialog, groupChat, ChatList and groupInfo.
         */
        @Override public void onMessage(WebSocket webSocket, String text) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    JSONObject row;

                    try {
                        row = new JSONObject(text);
                        String cmd = row.getString("cmd");

                        Log.e("BEKA777", cmd + " !");

                        // Any non-empty command marks the socket initialized, and out, checked
                        // next, clears it again. Example: cmd out first sets true, then false.
                        if(!cmd.isEmpty()){
                            inicialize = true;
                        } else {
                            inicialize = false;
                        }

                        Log.e("ERA132", inicialize + "");

                        if(row.getString("cmd").equals("out")){
                            inicialize = false;
                        }

                        if(row.getString("cmd").equals("newMessage")){
                            audioPlayer();
                        }

                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });

            try {
                // Each forward sits in its own try, so a lookup that fails, for instance when
                // getActivity returns null after detaching, does not stop the others.
                dialogUser dialog = (dialogUser) getActivity().getSupportFragmentManager().findFragmentByTag("chat");

                if(dialog != null){
                    dialog.onMessageSocket(webSocket, text);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                groupChat group = (groupChat) getActivity().getSupportFragmentManager().findFragmentByTag("groupChat");

                if(group != null){
                    group.onMessageSocket(webSocket, text);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                chat list = (chat) getActivity().getSupportFragmentManager().findFragmentByTag("ChatList");

                if(list != null){
                    list.onMessageSocket(webSocket, text);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                userInfoChat showFragment = (userInfoChat) getActivity().getSupportFragmentManager().findFragmentByTag("groupInfo");

                if(showFragment != null){
                    showFragment.onMessageSocket(webSocket, text);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }



        }

        /**
         * Binary frames are ignored.
         */
        @Override public void onMessage(WebSocket webSocket, ByteString bytes) {

        }

        /**
         * Only a toast is shown, while the list is there to show it (another tab may have
         * replaced it). Nothing here reconnects.
         */
        @Override public void onClosing(WebSocket webSocket, int code, String reason) {

            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "Соеденение закрыто", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Only the stack trace is printed. wp is not cleared here, and no new socket is opened
         * until run is called again.
         */
        @Override public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {

            t.printStackTrace();

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                }
            });



        }

    }

    /**
     * Returns the MD5 digest of the string's bytes, encoded in the platform default charset, as
     * lowercase hex of exactly 32 characters.
     */
    public static String md5Custom(String st) {
        MessageDigest messageDigest = null;
        byte[] digest = new byte[0];

        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(st.getBytes());
            digest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            // тут можно обработать ошибку
            // возникает она если в передаваемый алгоритм в getInstance(,,,) не существует
            e.printStackTrace();
        }

        // Signum 1 reads the digest as a positive number, so a high first bit never yields a minus
        // sign.
        BigInteger bigInt = new BigInteger(1, digest);
        String md5Hex = bigInt.toString(16);

        // toString drops leading zeros. Example: a digest whose first byte is 0x0f prints as f
        // followed by 30 more digits, 31 in all, so one 0 is prepended.
        while( md5Hex.length() < 32 ){
            md5Hex = "0" + md5Hex;
        }

        return md5Hex;
    }

}
