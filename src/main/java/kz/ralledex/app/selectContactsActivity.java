/*
 * Runs in one of two modes, chosen once in onCreate by whether the "message" extra is present. In
 * chat mode loadChats fills the lists from the server. In contact mode loadContacts fills them
 * from the phone book, once the contacts permission is granted. Both modes end in show, which
 * turns the two parallel lists names and values into list rows. The result is built either from a
 * row tap (contact) or from the ticked rows in pickChats (chat), always by indexing the same lists
 * with the row position.
 */
package kz.ralledex.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

import kz.ralledex.app.newest.IntAuthReg;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Picks who gets something. With the extra "message" (a forward, or members for a group): ticks
 * any of the people of the chat list (get/messages/last) and returns their ids as "selectedID" (a
 * JSON array) with the message back under "messages". Without it: one of the phone's contacts,
 * returned as "name" and "phone".
 */
public class selectContactsActivity extends AppCompatActivity {
    ListView contactsList;
    String message;
    /**
     * Index i of names and of values always belongs to list row i. In chat mode values holds user
     * IDs, in contact mode phone numbers. show, pickChats and the row tap all rely on this
     * alignment.
     */
    final ArrayList<String> names = new ArrayList<>(), values = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts);
        contactsList = findViewById(R.id.contactsList);
        // Only a null extra selects contact mode; any non-null string, even an empty one, selects
        // chat mode.
        message = getIntent().getStringExtra("message");
        if (message != null) {
            setTitle(R.string.media_forward_title);
            contactsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            findViewById(R.id.contactsDone).setOnClickListener(v -> pickChats());
            loadChats();
        } else {
            setTitle(R.string.media_contacts_title);
            findViewById(R.id.contactsDone).setVisibility(View.GONE);
            contactsList.setOnItemClickListener((parent, view, position, id) -> {
                // The position indexes the lists directly, because show adds exactly one row per
                // name, in the same order.
                setResult(RESULT_OK, new Intent().putExtra("name", names.get(position)).putExtra("phone", values.get(position)));
                finish();
            });
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else {
                // Request code 1; the answer arrives in onRequestPermissionsResult, which loads
                // the contacts only if access was granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as for an interrupted request, is treated as a denial and shows
        // the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            Toast.makeText(this, "Нет доступа к контактам", Toast.LENGTH_LONG).show();
        }
    }

    void loadContacts() {
        String[] columns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        // The Phone table has one row per number, so a contact with two numbers is listed twice,
        // sorted by display name. try-with-resources closes the cursor, and the loop guard covers
        // a null cursor.
        try (Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null, columns[0] + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                names.add(cursor.getString(0));
                values.add(cursor.getString(1));
            }
        }
        // Called even when no rows were read, so the list is set to an empty adapter.
        show();
    }

    void loadChats() {
        configApp config = new configApp(this);
        new Retrofit.Builder().baseUrl(config.returnDomain()).build().create(IntAuthReg.class)
                .getMessagesLast(config.returnUniq()).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // A non-success reply has a null body; the resulting exception is
                            // caught below and reported through onFailure.
                            JSONArray rows = new JSONObject(response.body().string()).getJSONArray("result");
                            for (int i = 0; i < rows.length(); i++) {
                                // Entries without userInfo are skipped without touching either
                                // list. A missing name or ID throws, so the whole load goes to
                                // onFailure and show is never called.
                                JSONObject user = rows.getJSONObject(i).optJSONObject("userInfo");
                                if (user != null) {
                                    names.add(user.getString("name"));
                                    values.add(user.getString("ID"));
                                }
                            }
                            show();
                        } catch (Exception e) {
                            // Parse errors reuse the network-failure path, so the user sees the
                            // same toast for both.
                            onFailure(call, e);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        t.printStackTrace();
                        Toast.makeText(selectContactsActivity.this, "Не удалось загрузить список чатов", Toast.LENGTH_LONG).show();
                    }
                });
    }

    void show() {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            // Contact rows show the name and the number on two lines; chat rows show only the
            // name.
            rows.add(message == null ? names.get(i) + "\n" + values.get(i) : names.get(i));
        }
        // The multiple-choice row layout supplies the checkboxes that CHOICE_MODE_MULTIPLE, set in
        // chat mode, ticks.
        contactsList.setAdapter(new ArrayAdapter<>(this, message == null ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_multiple_choice, rows));
    }

    void pickChats() {
        JSONArray selected = new JSONArray();
        // Positions that were never touched read as false from get, so only ticked rows count.
        SparseBooleanArray checked = contactsList.getCheckedItemPositions();
        for (int i = 0; i < values.size(); i++) {
            if (checked.get(i)) {
                // For example, with values ["17","42","5"] and rows 0 and 2 ticked, the result is
                // the string ["17","5"].
                selected.put(values.get(i));
            }
        }
        if (selected.length() == 0) {
            Toast.makeText(this, "Выберите хотя бы один контакт", Toast.LENGTH_SHORT).show();
            return;
        }
        // The message comes back unchanged, so the caller can tell what to send to the chosen ids.
        setResult(RESULT_OK, new Intent().putExtra("selectedID", selected.toString()).putExtra("messages", message));
        finish();
    }
}
