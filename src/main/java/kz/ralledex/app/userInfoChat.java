/*
 * Shows the profile screen for a contact or group: the name, the phone (when present) and the
 * avatar, with a full-screen avatar viewer. For a group it sends "isGroupAdmin" and
 * "getGroupUsers" through chat.wp, and the public onMessageSocket handles the replies on the main
 * thread. An admin reply reveals the avatar-change and add-members controls and turns member taps
 * into an admin popup. The picker results come back through onActivityResult: the avatar is
 * uploaded as a multipart POST with OkHttp, and selected contacts are sent as an "addGroupUser"
 * command. The list cnt is shared by the adapter, the click handlers and the reply handler, and
 * each members reply replaces its contents.
 */
package kz.ralledex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaiselrahman.filepicker.activity.FilePickerActivity;
import com.jaiselrahman.filepicker.model.MediaFile;
import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

import kz.ralledex.app.adapterForList.objected.contactsGroup;
import kz.ralledex.app.ui.main.RecyclerTouchListener;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class userInfoChat extends Fragment {
    Toolbar toolbar;
    ImageView ava;
    FrameLayout remakeAva;
    ImageButton buttonAddUsers;
    /**
     * A single HTTP client for this fragment instance; only the avatar uploads in onActivityResult
     * use it.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Filled from the "id" argument in onCreateView and sent as groupID in every group command and
     * in the upload form, so onCreateView must run before any of them.
     */
    String getUserId;
    /**
     * Every navigation below begins a new transaction before committing, because a
     * FragmentTransaction can be committed only once.
     */
    FragmentTransaction fTrans;
    Boolean iAdmin = null;
    /**
     * Backs the adapter by reference, so every change to it must be followed by a notify call. The
     * positions the touch listener passes in are indexes into this list.
     */
    ArrayList<contactsGroup> cnt = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView contactsGroup;
    FrameLayout containAva;
    /**
     * Needs non-null arguments with a non-null "type", because type.equals is called on it
     * directly; name, phone and avatar may be absent.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_info_chat, container, false);
        Log.e("BEkz", "1");

        // The toolbar becomes the support action bar with the up arrow shown, and the navigation
        // listener set further down pops the back stack.
        toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        String name = getArguments().getString("name");
        String phone = getArguments().getString("phone");
        getUserId = getArguments().getString("id");
        String avatar = getArguments().getString("avatar");
        String type = getArguments().getString("type");

        remakeAva = view.findViewById(R.id.remakeAva);
        buttonAddUsers = view.findViewById(R.id.buttonAddUsers);

        fTrans = getActivity().getSupportFragmentManager().beginTransaction();


        contactsGroup = view.findViewById(R.id.contactsGroup);
        // Fixed size tells RecyclerView that changes to the list do not resize the view itself, so
        // updates skip a full layout pass.
        contactsGroup.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());



        contactsGroup.setLayoutManager(layoutManager);
        // The adapter gets the same cnt object, not a copy, which is why the reply handler can
        // clear and refill cnt and then just call notifyDataSetChanged.
        mAdapter = new kz.ralledex.app.adapterForList.adapter.listContactsGroupAdapter(getContext(), cnt);
        contactsGroup.setAdapter(mAdapter);
        contactsGroup.addOnItemTouchListener(new RecyclerTouchListener(getContext(), contactsGroup, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // Admin status stays unknown (null) until the server answers
                if (Boolean.TRUE.equals(iAdmin)) {
                    final PopupMenu popup = new PopupMenu(getContext(), view);

                    // The titles added here are matched again by exact text in onMenuItemClick, so
                    // any title changed in one place must be changed in the other.
                    popup.getMenu().add("Написать");
                    // The member's own "admin" flag picks between the demote item and the
                    // make-admin item. If the flag is missing, getBoolean throws and the catch
                    // falls back to make-admin. Example: {"admin":true} gives the demote item, {}
                    // gives make-admin.
                    try {
                        if (cnt.get(position).obg.getBoolean("admin")) {
                            popup.getMenu().add("Разжаловать");
                        } else {
                            popup.getMenu().add("Сделать администратором");
                        }
                    } catch (JSONException | NullPointerException e) {
                        popup.getMenu().add("Сделать администратором");
                        e.printStackTrace();
                    }

                    popup.getMenu().add("Удалить");


                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Sends setGroupAdmin with set 1, then marks the row as admin locally,
                            // but only when chat.wp exists. onMessageSocket has no setGroupAdmin
                            // branch, so the row shows only this local change.
                            if (item.getTitle().equals("Сделать администратором")) {
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("cmd", "setGroupAdmin");
                                    obj.put("data", new JSONObject()
                                            .put("userID", new configApp(getActivity()).getMyid())
                                            .put("set", 1)
                                            .put("groupID", getUserId)
                                            .put("user", cnt.get(position).obg.getString("id")));
                                    if (chat.wp != null) {
                                        chat.wp.send(obj.toString());
                                        cnt.get(position).obg.put("admin", true);
                                        mAdapter.notifyItemChanged(position);
                                    }
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Same as the promote branch but with set 0, and it clears the local
                            // admin flag.
                            if (item.getTitle().equals("Разжаловать")) {
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("cmd", "setGroupAdmin");
                                    obj.put("data", new JSONObject()
                                            .put("userID", new configApp(getActivity()).getMyid())
                                            .put("set", 0)
                                            .put("groupID", getUserId)
                                            .put("user", cnt.get(position).obg.getString("id")));
                                    if (chat.wp != null) {
                                        chat.wp.send(obj.toString());
                                        cnt.get(position).obg.put("admin", false);
                                        mAdapter.notifyItemChanged(position);
                                    }
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Builds removeGroupUser with the member's "id" as "user" and this
                            // screen's id as groupID.
                            if (item.getTitle().equals("Удалить")) {
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("cmd", "removeGroupUser");
                                    obj.put("data", new JSONObject()
                                            .put("userID", new configApp(getActivity()).getMyid())
                                            .put("groupID", getUserId)
                                            .put("user", cnt.get(position).obg.getString("id")));
                                    if (chat.wp != null) {
                                        chat.wp.send(obj.toString());
                                        // The row is removed locally right after sending, like the
                                        // admin flag above; the "removeGroupUser" reply then
                                        // triggers getGroupUsers(), which rebuilds cnt.
                                        cnt.remove(position);
                                        mAdapter.notifyItemRemoved(position);

                                    }
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Builds the same bundle that a non-admin tap builds. Each key has its
                            // own try, so a field missing from the member JSON leaves out only
                            // that key and the others are still passed.
                            if (item.getTitle().equals("Написать")) {
                                Bundle bundle = new Bundle();
                                try {
                                    bundle.putString("phone", cnt.get(position).obg.getString("phone"));
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    bundle.putString("name", cnt.get(position).obg.getString("name"));
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }


                                try {
                                    // The avatar is the stored "defAva" prefix joined to the
                                    // member's avatar value. If no prefix is stored, loadText2
                                    // returns "" and only the member value remains. Example:
                                    // prefix "P/" with "42.jpg" gives "P/42.jpg".
                                    bundle.putString("avatar", loadText2("defAva") + cnt.get(position).obg.getString("avatar"));
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    bundle.putString("id", cnt.get(position).obg.getString("id"));
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }

                                Fragment f = new dialogUser();
                                f.setArguments(bundle);
                                fTrans = getActivity().getSupportFragmentManager().beginTransaction();
                                // Replaces the content of fr_place under the tag "chat" and adds
                                // the step to the back stack, so Back returns to this profile.
                                fTrans.replace(R.id.fr_place, f, "chat").addToBackStack(null).commit();
                            }
                            return false;
                        }
                    });

                    popup.show();
                } else {
                    // Reached when iAdmin is false or still null: the tap opens the member's
                    // dialog straight away, with no popup.
                    Bundle bundle = new Bundle();
                    try {
                        bundle.putString("phone", cnt.get(position).obg.getString("phone"));
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    try {
                        bundle.putString("name", cnt.get(position).obg.getString("name"));
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    try {
                        bundle.putString("avatar", loadText2("defAva") + cnt.get(position).obg.getString("avatar"));
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    try {
                        bundle.putString("id", cnt.get(position).obg.getString("id"));
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

                    Fragment f = new dialogUser();
                    f.setArguments(bundle);
                    fTrans = getActivity().getSupportFragmentManager().beginTransaction();
                    fTrans.replace(R.id.fr_place, f, "chat").addToBackStack(null).commit();
                }
            }

            // A long press always opens the dialog, whatever the admin status, with the same four
            // bundle keys as a tap.
            @Override
            public void onLongClick(View view, final  int position) {
                Bundle bundle = new Bundle();
                try {
                    bundle.putString("phone", cnt.get(position).obg.getString("phone"));
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    bundle.putString("name", cnt.get(position).obg.getString("name"));
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    bundle.putString("avatar", loadText2("defAva") + cnt.get(position).obg.getString("avatar"));
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    bundle.putString("id", cnt.get(position).obg.getString("id"));
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                Fragment f = new dialogUser();
                f.setArguments(bundle);
                fTrans = getActivity().getSupportFragmentManager().beginTransaction();
                fTrans.replace(R.id.fr_place, f, "chat").addToBackStack(null).commit();

            }
        }));
        containAva = view.findViewById(R.id.containAva);
        // Only a group asks for admin status and members. Both replies come back through
        // onMessageSocket and are told apart by "cmd", so the order in which they arrive doesn't
        // matter.
        if (type.equals("group")) {
            JSONObject root = new JSONObject();
            try {
                root.put("cmd", "isGroupAdmin");
                root.put("data", new JSONObject()
                        .put("userID", new configApp(getActivity()).getMyid())
                        .put("groupID", getUserId));
                try {
                    if (chat.wp != null) {
                        chat.wp.send(root.toString());
                    } else {
                        // A toast saying "Error" is shown when chat.wp is null, so the user knows
                        // the request was not sent.
                        Toast.makeText(getContext(), "Ошибка!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
            // Runs even if the admin request failed above, because getGroupUsers checks chat.wp
            // again itself.
            getGroupUsers();
        }

        toolbar.setTitle(name);





        ava = view.findViewById(R.id.avatar);
        // A null or empty avatar is passed on as null, because Picasso rejects an empty path but
        // treats null as "show the placeholder only".
        Picasso.get().load(avatar == null || avatar.isEmpty() ? null : avatar).placeholder(R.drawable.ic_noava).into(ava);
        TextView UserName = view.findViewById(R.id.UserName);
        UserName.setText(name);

        TextView phoneNumber = view.findViewById(R.id.phoneNumber);
        // The phone row is shown only for a non-null, non-empty number; every other case hides it
        // with GONE.
        if (phone!=null) {
            if (phone.length()> 0) {
                phoneNumber.setVisibility(View.VISIBLE);
                phoneNumber.setText(phone);
            } else {
                phoneNumber.setVisibility(View.GONE);
            }
        } else {
            phoneNumber.setVisibility(View.GONE);
        }

        ava.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The viewer gets a one-item list built from the avatar string in the arguments,
                // and its loader loads that same string into the full-screen image.
                new StfalconImageViewer.Builder<>(getContext(), Collections.singletonList(avatar), new ImageLoader<String>() {
                    @Override public void loadImage(ImageView imageView, String image) {
                        try {
                            Picasso.get().load(avatar).into(imageView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        RelativeLayout backStack = view.findViewById(R.id.backStack);
        // The background and name colour are set from resources in code, after the layout has been
        // inflated.
        backStack.setBackgroundColor(getResources().getColor(R.color.backgroundActivity));

        UserName.setTextColor(getResources().getColor(R.color.textGray));



        // Turns on the options-menu callback so that onCreateOptionsMenu runs and clears the menu
        // for this screen.
        setHasOptionsMenu(true);
        return view;
    }
    /**
     * Reads a string from the private "MY_PREFERENCESS" store and returns "" when the key is
     * absent. getContext() must be an Activity because of the cast.
     */
    public String loadText2(String key) {
        SharedPreferences sPref;
        sPref = ((Activity)getContext()).getSharedPreferences("MY_PREFERENCESS", ((Activity)getContext()).MODE_PRIVATE);
        return sPref.getString(key, "");
    }

    /**
     * Sends a members request for this group. The answer is handled by the "getGroupUsers" branch
     * of onMessageSocket, which replaces cnt. It is called on creation and after each successful
     * add or remove reply.
     */
    public void getGroupUsers() {
        JSONObject root = new JSONObject();
        try {
            root.put("cmd", "getGroupUsers");
            root.put("data", new JSONObject()
                    .put("userID", new configApp(getActivity()).getMyid())
                    .put("groupID", getUserId));
            try {
                if (chat.wp != null) {
                    chat.wp.send(root.toString());
                } else {
                    Toast.makeText(getContext(), "Ошибка!", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
    /**
     * Posts the work to the main looper because it touches views and the adapter, which must only
     * be changed on the UI thread. Each frame is parsed, and its "cmd" is checked against four
     * values. A frame that is not JSON or has no "cmd" is only logged, and any other command is
     * ignored.
     */
    public void onMessageSocket(WebSocket wp, String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                JSONObject frame;
                try {
                    frame = new JSONObject(text);

                    if (frame.getString("cmd").equals("isGroupAdmin")) {
                        // A true "success" makes this user an admin: the avatar and add-users
                        // controls are shown and their listeners are attached. False hides the
                        // avatar control and sets iAdmin to false, which stops the popup from
                        // appearing on taps.
                        if (frame.getBoolean("success")) {
                            iAdmin = true;
                            remakeAva.setVisibility(View.VISIBLE);
                            buttonAddUsers.setVisibility(View.VISIBLE);

                            remakeAva.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The picker is set to images only, with camera capture, up to
                                    // ten selections and zero-size files skipped. Its result
                                    // returns under request code 777.
                                    Intent intent = new Intent(getActivity(), FilePickerActivity.class);
                                    intent.putExtra(FilePickerActivity.CONFIGS, new com.jaiselrahman.filepicker.config.Configurations.Builder()
                                            .setCheckPermission(true)
                                            .setShowImages(true)
                                            .setShowVideos(false)
                                            .enableImageCapture(true)
                                            .enableVideoCapture(false)
                                            .enableImageCapture(true)
                                            .setCheckPermission(true)
                                            .setMaxSelection(10)
                                            .setSkipZeroSizeFiles(true)
                                            .build());
                                    // The request is started on the activity, so Android delivers
                                    // the result to the activity's onActivityResult. This
                                    // fragment's onActivityResult sees it only if the activity
                                    // passes it on.
                                    getActivity().startActivityForResult(intent, 777);

                                }
                            });
                            buttonAddUsers.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(getActivity(), selectContactsActivity.class);
                                    // The contact picker gets an empty JSON array, "[]", as its
                                    // "message" extra. Its result returns under request code 12.
                                    intent.putExtra("message", new JSONArray().toString());
                                    getActivity().startActivityForResult(intent, 12);
                                }
                            });

                        } else {
                            remakeAva.setVisibility(View.GONE);
                            iAdmin = false;
                        }
                    }
                    if (frame.getString("cmd").equals("getGroupUsers")) {
                        // The list is rebuilt from the reply as a whole rather than merged. So
                        // after add or remove, calling getGroupUsers() again is what brings the screen
                        // back in line with the server.
                        cnt.clear();
                        // Each element of the "data" array becomes one contactsGroup row, in the
                        // server's order. An empty array leaves the list empty.
                        JSONArray members = frame.getJSONArray("data");
                        for (int i = 0; members.length() > i; i++) {
                            cnt.add(new contactsGroup(members.getJSONObject(i)));
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                    // A successful add reloads the members. A failure shows a toast saying the
                    // users could not be added.
                    if (frame.getString("cmd").equals("addGroupUser")) {
                        if (frame.getBoolean("success")) {
                            getGroupUsers();
                        } else {
                            Toast.makeText(getContext(), "Не удалось добавить пользователей", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // A successful remove reloads the members, which replaces the row already
                    // removed locally. A failure shows a toast saying the user could not be
                    // removed.
                    if (frame.getString("cmd").equals("removeGroupUser")) {
                        if (frame.getBoolean("success")) {
                            getGroupUsers();
                        } else {
                            Toast.makeText(getContext(), "Не удалось удалить пользователя", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears every item from the menu while this fragment is showing, including items added by
        // the activity.
        menu.clear();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A null data, as from a cancelled picker, skips the upload, and a null file list
                // skips the loop.
                if (requestCode == 777 && data != null) {
                    ArrayList<MediaFile> files = data.getParcelableArrayListExtra(FilePickerActivity.MEDIA_FILES);
                    // Each chosen file is uploaded as its own request. Every successful reply
                    // reloads ava, so the reply that arrives last decides which image is shown.
                    for (int f = 0; files != null && f < files.size(); f++) {

                        File file = new File(files.get(f).getPath());
                        if (file.exists()) {
                            String name = file.getName();
                            // The MIME type is guessed from the file extension. An unknown
                            // extension gives null, and OkHttp then builds the file part with no
                            // content type.
                            String mimeType = URLConnection.guessContentTypeFromName(name);
                            MediaType mediaType = mimeType == null ? null : MediaType.get(mimeType);
                            // The form carries customerID, groupID, unique and the file part,
                            // which is named after the file on disk.
                            final RequestBody formBody = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("customerID", new configApp(getActivity()).getMyid())
                                    .addFormDataPart("groupID", getUserId)
                                    .addFormDataPart("unique", new configApp(getActivity()).returnUniq())
                                    .addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file))
                                    .build();

                            final Request request = new Request.Builder()
                                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                                    .url(new configApp(getActivity()).returnDomain() + "avatar/upload")
                                    .post(formBody)
                                    .build();

                            // enqueue sends the request off the main thread, and OkHttp runs these
                            // callbacks off it too, which is why every toast and image update is
                            // posted back to the main looper.
                            client.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    e.printStackTrace();
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getContext(), "Не удалось загрузить файл!" + e.toString(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, final Response response) throws java.io.IOException {
                                    // The body is read once, before the status check, because both
                                    // branches parse it and a response body can only be consumed
                                    // once.
                                    final String reply = response.body().string();
                                    if (response.isSuccessful()) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                try {
                                                    JSONObject json = new JSONObject(reply);
                                                    if (json.getBoolean("success")) {
                                                        // The new image address joins result.avatarURL and
                                                        // result.fileName. Example: "P/" with "a.jpg" loads
                                                        // "P/a.jpg" into ava.
                                                        Picasso.get().load(json.getJSONObject("result").getString("avatarURL") + json.getJSONObject("result").getString("fileName")).placeholder(R.drawable.ic_noava).into(ava);
                                                    } else {
                                                        try {
                                                            // Shows the server's "message" when there is one. If
                                                            // it is missing, a generic toast says the file could
                                                            // not be uploaded.
                                                            Toast.makeText(getContext(), json.getString("message"), Toast.LENGTH_SHORT).show();
                                                        } catch (JSONException | NullPointerException e) {
                                                            Toast.makeText(getContext(), "Не удалось загрузить файл!", Toast.LENGTH_LONG).show();

                                                        }

                                                    }

                                                } catch (JSONException | NullPointerException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                                    } else {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                try {
                                                    // For an error status, a toast appears only if the
                                                    // body is JSON. A body that isn't JSON is only
                                                    // logged, with no toast.
                                                    JSONObject json = new JSONObject(reply);
                                                    try {
                                                        Toast.makeText(getContext(), json.getString("message"), Toast.LENGTH_SHORT).show();
                                                    } catch (JSONException | NullPointerException e) {
                                                        Toast.makeText(getContext(), "Не удалось загрузить файл!", Toast.LENGTH_LONG).show();

                                                    }
                                                } catch (JSONException | NullPointerException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }
                            });

                        }
                    }

                }
                // The contacts' "selectedID" extra is passed on unchanged as "users". If data is
                // null, the NullPointerException is caught by the outer catch and only logged.
                if (requestCode == 12) {
                    JSONObject root = new JSONObject();
                    try {
                        root.put("cmd", "addGroupUser");
                        root.put("data", new JSONObject()
                                .put("userID", new configApp(getActivity()).getMyid())
                                .put("groupID", getUserId)
                                .put("users", data.getStringExtra("selectedID")));
                        try {
                            if (chat.wp != null) {
                                chat.wp.send(root.toString());

                            } else {
                                Toast.makeText(getContext(), "Ошибка!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
