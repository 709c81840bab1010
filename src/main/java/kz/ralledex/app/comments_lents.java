/*
 * Shows a list of comments passed in through the fragment's arguments and lets the user post a new
 * one. onCreateView parses the "comments" argument into modelWhatsLike entries held in the
 * comments list, which the listMyLikes adapter shares. The editor action on addComents sends the
 * typed text, the tape id and stored user fields as a multipart POST through the OkHttp client. On
 * an accepted answer it appends the user's own entry to that same list on the main thread. The
 * lifecycle callbacks hide the activity's bottom navigation while this screen is resumed, fade it
 * back in as the screen stops or is torn down, and each also tries to close the soft keyboard.
 */
package kz.ralledex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.util.ArrayList;

import kz.ralledex.app.adapterForList.adapter.listMyLikes;
import kz.ralledex.app.adapterForList.objected.modelWhatsLike;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class comments_lents extends Fragment {
    /**
     * One client serves every post made from this fragment; its callbacks run on OkHttp's own
     * threads, so the code below hops to the main looper before touching views or showing toasts.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Opened in onCreateView and read for the "UserInfo" JSON each time a comment is sent.
     */
    SharedPreferences sPref;
    EditText addComents;
    RecyclerView recyclerView;

    listMyLikes adapter;
    /**
     * Backing list shared with the adapter: filled from the arguments in onCreateView and appended
     * to after each accepted post, so both paths must change this same instance rather than
     * replace it.
     */
    ArrayList<modelWhatsLike> comments = new ArrayList<>();


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_comments_lents, container, false);

        // The fragment must be created with arguments; "id" is sent as the tapeID form field of
        // every post.
        final String tapeId = getArguments().getString("id");

        addComents = view.findViewById(R.id.addComents);
        sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);


        recyclerView = view.findViewById(R.id.rvComents);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is attached to the RecyclerView only after the list is filled, further down
        // and after a post, not here.
        adapter = new listMyLikes(getContext(), comments);

        final BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        // Hides the shared bottom navigation while this screen is shown; onResume repeats this and
        // the teardown callbacks restore it.
        navView.setVisibility(View.GONE);

        navView.setAlpha(1.0f);
        navView.animate().alpha(0.0f).setDuration(300).start();


        // Runs when the keyboard's action key is pressed; every path returns false, so the event
        // is not reported as consumed.
        addComents.setOnEditorActionListener(new TextView.OnEditorActionListener()  {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only comments longer than two characters are sent: "ab" (length 2) gets the
                // too-short toast, while "abc" (length 3) goes on to build the request. Spaces
                // count toward the length.
                int length = v.getText().toString().length();

                if (length > 2) {
                    String textCom = v.getText().toString();

                    JSONObject myInfo = null;
                    String userId = null;
                    try {
                        // With no "UserInfo" stored, the default "" makes the JSONObject
                        // constructor throw, leaving userId null; then no request is sent,
                        // since the form takes no null customerID.
                        myInfo = new JSONObject(sPref.getString("UserInfo", ""));

                        try {
                            userId = myInfo.getString("ID");

                        } catch (JSONException | NullPointerException err) {
                            err.printStackTrace();
                        }

                    } catch (JSONException | NullPointerException err) {
                        err.printStackTrace();
                    }
                    // A missing or malformed "UserInfo", or one without "ID", ends here with the
                    // generic error toast and no request.
                    if (userId == null) {
                        Toast.makeText(getContext(), "Произошла неизвестная ошибка", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    final String url = new configApp(getActivity()).returnDomain() + "tape/comment/add";

                    // Form fields: tapeID from the arguments, unique from the stored user info (an
                    // empty string when it cannot be read), customerID from the "ID" read above,
                    // and the comment text.
                    MultipartBody body = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("tapeID", tapeId)
                            .addFormDataPart("unique", new configApp(getActivity()).returnUniq())
                            .addFormDataPart("customerID", userId)
                            .addFormDataPart("comment", textCom)
                            .build();
                    Request request = new Request.Builder()
                            .url(url)
                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .post(body)
                            .build();

                    // Captured so the callback can reuse the same parsed user info for the name
                    // and avatar of the local entry; it is non-null here because userId was read
                    // from it.
                    final JSONObject finalMyInfo = myInfo;
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A network failure is only logged: the user sees no toast and the
                            // typed text stays in the field.
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            // The body is read here, off the main thread, once; string() also
                            // closes it.
                            final String answer = response.body().string();
                            // Success is judged twice, first by the HTTP status here and then by
                            // the "success" flag in the JSON body.
                            if (response.isSuccessful()) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            JSONObject jsonObject = new JSONObject(answer);

                                            // On a true flag the field is cleared and a local
                                            // entry is built from stored user fields, so the list
                                            // grows without fetching the comments again.
                                            if (jsonObject.getBoolean("success")) {
                                                addComents.getText().clear();
                                                Toast.makeText(getContext(), "Коментарий добавлен", Toast.LENGTH_SHORT).show();

                                                String myAvatar = null;

                                                String myName = null;
                                                String dataMyComment = null;

                                                try {
                                                    // The avatar URL is the stored "defAva" prefix
                                                    // joined to "avatar"; if either key is missing the
                                                    // entry keeps a null avatar while the name is still
                                                    // read.
                                                    myAvatar = finalMyInfo.getString("defAva") + finalMyInfo.getString("avatar");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    myName = finalMyInfo.getString("nickName");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    dataMyComment = textCom;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                // Any field that could not be read reaches the model
                                                // as null.
                                                comments.add(new modelWhatsLike(myName, myAvatar, dataMyComment));
                                                // Setting the adapter again makes the list redraw
                                                // with the appended entry; the adapter holds the
                                                // same comments list that was added to.
                                                recyclerView.setAdapter(adapter);
                                            } else {
                                                // A false flag shows the server's "message", or the
                                                // generic error text when the body has none.
                                                try {
                                                    Toast.makeText(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                                                } catch (JSONException | NullPointerException err) {
                                                    Toast.makeText(getContext(), "Произошла неизвестная ошибка", Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                        } catch (JSONException | NullPointerException err) {
                                            // On this path an unreadable answer is only logged,
                                            // with no toast.
                                            err.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                // Toasts must be shown on the main thread
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A screen left before the answer came has no context to
                                        // show it in.
                                        if (getContext() == null) {
                                            return;
                                        }
                                        // For an error status the server's "message" is shown when
                                        // the body is JSON that carries it; otherwise the generic
                                        // error text is shown.
                                        try {
                                            JSONObject jsonObject = new JSONObject(answer);

                                            try {
                                                Toast.makeText(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                                            } catch (JSONException | NullPointerException err) {
                                                Toast.makeText(getContext(), "Произошла неизвестная ошибка", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException | NullPointerException err) {
                                            err.printStackTrace();
                                            Toast.makeText(getContext(), "Произошла неизвестная ошибка", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Nothing is sent for a short comment and the text stays in the field for
                    // editing.
                    Toast.makeText(getContext(), "Слишком короткий коментарий", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });


        // Expects "comments" as a JSON array string of objects with "avatar", "name" and
        // "comment"; "avatarUrl" is the prefix put in front of each avatar path.
        String commentsJson = getArguments().getString("comments");
        String defLogoUrl = getArguments().getString("avatarUrl");
        try {
            // Cleared first because the list is a field that outlives the view, so a recreated
            // view would otherwise show each comment twice.
            comments.clear();
            // A null or malformed argument throws here and the list stays empty with no adapter
            // set; an element that is not an object ends the loop the same way, keeping the
            // earlier entries but attaching no adapter.
            JSONArray jsonArray = new JSONArray(commentsJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject finalObject = jsonArray.getJSONObject(i);

                String avatar = null;
                String dataCustomerNickName = null;
                String dataMyComment = null;

                // A missing key leaves only that field null; the other fields of the same comment
                // are still read.
                try {
                    avatar = defLogoUrl + finalObject.getString("avatar");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    dataCustomerNickName = finalObject.getString("name");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    dataMyComment = finalObject.getString("comment");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                comments.add(new modelWhatsLike(dataCustomerNickName, avatar, dataMyComment));
            }
            // Set once after the loop, so the list is shown only when every element parsed.
            recyclerView.setAdapter(adapter);
        } catch (JSONException | NullPointerException err) {
            err.printStackTrace();
        }

        return view;
    }

    /**
     * onStop, onDestroyView, onDestroy and onDetach share one body: show the bottom navigation,
     * fade it from transparent to opaque over 300 ms, then try to hide the keyboard. Whichever of
     * these runs first restores the navigation, and the later ones repeat the same steps.
     */
    public void onStop() {
        super.onStop();
        final BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        navView.setVisibility(View.VISIBLE);
        navView.setAlpha(0.0f);
        navView.animate().alpha(1.0f).setDuration(300).start();

        // Failures are logged and ignored; for example, when no view has focus getCurrentFocus()
        // returns null, and the inner call's exception is caught before it can end the callback.
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception err) {
                err.printStackTrace();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        final BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        navView.setVisibility(View.VISIBLE);

        navView.setAlpha(0.0f);
        navView.animate().alpha(1.0f).setDuration(300).start();

        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception err) {
                err.printStackTrace();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        final BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        navView.setVisibility(View.VISIBLE);
        navView.setAlpha(0.0f);
        navView.animate().alpha(1.0f).setDuration(300).start();

        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception err) {
                err.printStackTrace();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public void onDetach() {
        super.onDetach();
        final BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        navView.setVisibility(View.VISIBLE);
        navView.setAlpha(0.0f);
        navView.animate().alpha(1.0f).setDuration(300).start();

        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception err) {
                err.printStackTrace();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * On each return to this screen the navigation is hidden again, undoing what onStop restored,
     * and the keyboard is dismissed.
     */
    public void onResume() {
        super.onResume();
        final BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        navView.setVisibility(View.GONE);

        navView.setAlpha(1.0f);
        navView.animate().alpha(0.0f).setDuration(300).start();

        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception err) {
                err.printStackTrace();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
