/*
 * List of who liked a post. onCreateView parses the "peopleLikes" JSON array from the arguments
 * into modelWhatsLike rows and shows them in a vertical RecyclerView through listMyLikes.
 */
package kz.ralledex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kz.ralledex.app.adapterForList.adapter.listMyLikes;
import kz.ralledex.app.adapterForList.objected.modelWhatsLike;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who liked a post: the "peopleLikes" argument (JSON array of name/avatar) as rows, avatars
 * relative to "avatarUrl".
 */
public class WhatsLike extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_whats_like, container, false);
        ArrayList<modelWhatsLike> people = new ArrayList<>();
        // Prefixed to each relative avatar path below.
        String avatarUrl = getArguments().getString("avatarUrl");
        try {
            // A missing argument gives null here, which JSONArray rejects; the
            // NullPointerException is caught below along with JSON errors.
            JSONArray likes = new JSONArray(getArguments().getString("peopleLikes"));
            for (int i = 0; i < likes.length(); i++) {
                JSONObject like = likes.getJSONObject(i);
                // A missing name becomes an empty string, and a missing avatar becomes a null
                // image URL.
                people.add(new modelWhatsLike(like.optString("name"), like.has("avatar") ? avatarUrl + like.getString("avatar") : null, null));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        RecyclerView list = view.findViewById(R.id.rvLikes);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new listMyLikes(getContext(), people));
        return view;
    }
}
