/*
 * Reuses add_chats with a multiple-choice contact list and a name field. The button gathers the
 * checked users' IDs, posts them with the name to group/create, then shows the server's message
 * and pops back.
 */
package kz.ralledex.app;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A new group: its name and members picked among the phone's contacts that use the app.
 * group/create makes it, and the chat list shown again lists it.
 */
public class createGroup extends add_chats {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_group, container, false);
        final EditText groupName = view.findViewById(R.id.groupName);
        ((ListView) view.findViewById(R.id.contactsList)).setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        openWindow(view, R.string.chat_add_group);
        view.findViewById(R.id.createGroupButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray members = new JSONArray();
                // Checked positions line up with users, because both come from the same reply in
                // the same order.
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < users.size(); i++) {
                    // Positions never checked are absent from the array and read as false.
                    if (checked.get(i)) {
                        members.put(users.get(i).optString("ID"));
                    }
                }
                // The name goes as typed, empty included; the server's reply decides whether it is
                // accepted.
                post("group/create", new FormBody.Builder().add("name", groupName.getText().toString()).add("users", members.toString()), new Reply() {
                    @Override
                    public void done(JSONObject reply) {
                        Toast.makeText(getContext(), reply.optString("message"), Toast.LENGTH_SHORT).show();
                        // Popping returns to the screen below on the back stack.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                });
            }
        });
        return view;
    }
}
