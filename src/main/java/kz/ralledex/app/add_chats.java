/*
 * Reads every phone number in the device contacts, posts them to the server and lists the users it
 * returns; a tap opens a dialogUser chat with that user. openWindow builds the toolbar and list
 * and starts the request. post adds the unique field, runs the call on OkHttp's thread and hands a
 * successful JSON reply to a Reply on the main thread. users and names are filled in the same
 * order, so a list position indexes both.
 */
package kz.ralledex.app;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new chat: the phone's contacts that use the app (the server finds them by their numbers,
 * get/contacts). A tap opens the chat with that user.
 */
public class add_chats extends Fragment {
    final OkHttpClient client = new OkHttpClient();
    final ArrayList<JSONObject> users = new ArrayList<>();
    final ArrayList<String> names = new ArrayList<>();
    /**
     * Assigned in openWindow, which must run before the click listener is set on it.
     */
    ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_chats, container, false);
        openWindow(view, R.string.chat_new);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The adapter was built from names, filled in step with users, so the row position
                // picks the matching user.
                JSONObject user = users.get(position);
                Bundle bundle = new Bundle();
                // Missing keys become empty strings through optString.
                bundle.putString("phone", user.optString("phone"));
                bundle.putString("name", user.optString("name"));
                bundle.putString("avatar", user.optString("avatar"));
                bundle.putString("id", user.optString("ID"));
                Fragment fragmentNew = new dialogUser();
                fragmentNew.setArguments(bundle);
                // The chat replaces this screen in fr_place and goes on the back stack, so Back
                // returns here.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fr_place, fragmentNew, "chat").addToBackStack(null).commit();
            }
        });
        return view;
    }

    /** Sets up the toolbar and the list, then asks the server which of the phone's contacts use the app. */
    void openWindow(View view, int title) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        list = view.findViewById(R.id.contactsList);
        JSONArray phones = new JSONArray();
        // try-with-resources closes the cursor; the query may return null, which the loop guard
        // covers.
        try (Cursor cursor = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Column 0 is NUMBER, the only column asked for; numbers are sent as stored,
                // duplicates included.
                phones.put(cursor.getString(0));
            }
        }
        post("get/contacts", new FormBody.Builder().add("phones", phones.toString()), new Reply() {
            @Override
            public void done(JSONObject reply) throws JSONException {
                JSONArray result = reply.getJSONArray("result");
                for (int i = 0; i < result.length(); i++) {
                    JSONObject user = result.getJSONObject(i);
                    // put changes user in place and returns it, so the stored user carries the
                    // full avatar URL: avatarURL followed by its own avatar path.
                    users.add(user.put("avatar", reply.getString("avatarURL") + user.getString("avatar")));
                    names.add(user.getString("name") + "\n" + user.getString("phone"));
                }
                // Set only after the reply, so the empty message does not show while loading.
                list.setEmptyView(view.findViewById(R.id.contactsEmpty));
                // createGroup switches the list to multiple choice before this runs, so its rows
                // get check boxes.
                list.setAdapter(new ArrayAdapter<>(getContext(), list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE
                        ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, names));
            }
        });
    }

    interface Reply {
        /**
         * A JSONException thrown here is caught in post and shown as the connection toast.
         */
        void done(JSONObject reply) throws JSONException;
    }

    /** Posts the fields with the user's unique to the call; a reply with success is handed on, any other shows its message. */
    void post(String call, FormBody.Builder fields, final Reply reply) {
        // The URL is the configured domain followed by call, and each request sent through post
        // carries the unique field.
        Request request = new Request.Builder().url(new configApp(getActivity()).returnDomain() + call)
                .post(fields.add("unique", new configApp(getActivity()).returnUniq()).build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed call passes null, which the JSON parse below rejects, ending in the
                // connection toast.
                show(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on OkHttp's background thread; only the parsing moves to
                // the main thread.
                show(response.body().string());
            }

            private void show(final String text) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached while the call ran; then the reply
                        // is dropped.
                        if (getContext() == null) {
                            return;
                        }
                        try {
                            JSONObject answer = new JSONObject(text);
                            // A missing "success" key throws and also lands in the connection
                            // toast.
                            if (answer.getBoolean("success")) {
                                reply.done(answer);
                            } else {
                                Toast.makeText(getContext(), answer.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException | NullPointerException e) {
                            Toast.makeText(getContext(), "Нет связи с сервером", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
