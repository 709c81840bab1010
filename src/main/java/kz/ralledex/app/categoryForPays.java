/*
 * Lists payment categories: it first draws them from the "myPays" JSON cached in shared
 * preferences, then posts a form request to the server and, on a successful reply, stores that
 * reply under the same key and redraws from it. Each CategoryService entry gets the category name,
 * a logo URL built from the top-level "logoURL" plus the category icon, and the category's
 * dataServices array. The key written here is the one allPays searches. Server failures and server
 * messages are shown as toasts on the main thread.
 */
package kz.ralledex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;

import kz.ralledex.app.adapterForList.adapter.AdapterForCategoryServicess;
import kz.ralledex.app.adapterForList.objected.CategoryService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

    public class categoryForPays extends Fragment {
    /**
     * One client per fragment instance, used for the single request that loadData sends.
     */
    private final OkHttpClient client = new OkHttpClient();
    SharedPreferences sPref;
    FrameLayout backed;
    /**
     * Cleared before each rebuild, so the cached pass and the server pass do not stack duplicates.
     */
    ArrayList<CategoryService> myPays = new ArrayList<CategoryService>();
    ListView listingMyPays;
    AdapterForCategoryServicess boxAdapter;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_for_pays, container, false);
        boxAdapter = new AdapterForCategoryServicess(getActivity(),myPays);
        listingMyPays = view.findViewById(R.id.listCategory);
        sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        // Must follow the listingMyPays and sPref assignments: loadData calls setAdapter on the
        // list and its callback edits the sPref field.
        loadData();
        backed = view.findViewById(R.id.backed);
        SharedPreferences sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        String colorDes = sPref.getString("theme","");
                        backed.setBackgroundColor(getActivity().getResources().getColor(R.color.white));

        return view;
    }
    /**
     * Posts to the main looper so a network callback thread can show a toast; a null context or
     * message shows nothing.
     */
    public static void backgroundThreadShortToast(final Context context,
                                                 final String msg) {
        if (context != null && msg != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    private void loadData() {
        SharedPreferences sPref = getActivity().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        String myPaysJSON = sPref.getString("myPays","");
        JSONObject json_data = null;
        if(myPaysJSON.length()>0){
            try {
                json_data= new JSONObject(myPaysJSON);
                // If "logoURL" is missing, json_data is already set, so the block below still runs
                // and stops at its own logoURL read.
                String logoURL = json_data.getString("logoURL");
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
            if(json_data!=null) {
                try {
                    // Until one parse completes, the ListView has no adapter at all, because the
                    // adapter from onCreateView is never set on it.
                    myPays.clear();
                    JSONArray CategoriesPays = json_data.getJSONObject("result").getJSONArray("categories");
                    for (int i = 0; i < CategoriesPays.length(); i++) {
                        JSONObject j = CategoriesPays.getJSONObject(i);
                        myPays.add(new CategoryService(j.getString("name"), json_data.getString("logoURL") + j.getString("icon"), j.getJSONArray("dataServices")));
                    }
                    // A new adapter wraps the same list each time, and setAdapter redraws without
                    // a separate notify.
                    boxAdapter = new AdapterForCategoryServicess(getActivity(),myPays);
                    listingMyPays.setAdapter(boxAdapter);
                } catch (JSONException | NullPointerException e){
                    e.printStackTrace();
                }
            }
        }
        // The user ID comes from the "UserInfo" JSON; if it is missing or unparsable, id stays
        // empty, as configApp.getMyid gives, and the server's refusal is shown.
        String id = "";
        try {
            JSONObject userInfo= new JSONObject(sPref.getString("UserInfo",""));
            id = userInfo.getString("ID");
        } catch (JSONException | NullPointerException e){
            e.printStackTrace();
        }
        // The endpoint is the domain from configApp with "get/pays" appended; the form carries the
        // unique value and the user ID.
        String url = new configApp(getActivity()).returnDomain() + "get/pays";
        RequestBody body =
                new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("unique", new configApp(getActivity()).returnUniq())
                        .addFormDataPart("id", id)
                        .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(body)
                .build();
        // enqueue returns at once, and the callbacks run on an OkHttp background thread, which is
        // why every UI step below is posted or goes through the helper.
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // getContext is null once the fragment is detached, and the helper then skips the
                // toast.
                backgroundThreadShortToast(getContext(),"Ошибка!");
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // A response body can be read only once; this is its single read, here on the
                    // callback thread.
                    final String reply = response.body().string();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject json_data = null;
                            try {
                                json_data = new JSONObject(reply);
                                try {
                                    // A "message" field is shown even when the HTTP status is
                                    // successful.
                                    if(json_data.has("message")){
                                        Toast.makeText(getContext(),json_data.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException | NullPointerException e){
                                    e.printStackTrace();
                                }
                                // The parsed object's toString is stored, not the raw reply;
                                // commit writes synchronously before the list is rebuilt from the
                                // same object.
                                SharedPreferences.Editor e = sPref.edit();
                                e.putString("myPays", json_data.toString());
                                e.commit();



                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                            if(json_data!=null) {
                                try {
                                    // Same rebuild as the cached pass, now from the fresh reply,
                                    // so the list switches from cached to server data.
                                    myPays.clear();
                                    JSONArray CategoriesPays = json_data.getJSONObject("result").getJSONArray("categories");
                                    for (int i = 0; i < CategoriesPays.length(); i++) {
                                        JSONObject j = CategoriesPays.getJSONObject(i);
                                        myPays.add(new CategoryService(j.getString("name"), json_data.getString("logoURL") + j.getString("icon"), j.getJSONArray("dataServices")));

                                    }
                                    boxAdapter = new AdapterForCategoryServicess(getActivity(),myPays);
                                    listingMyPays.setAdapter(boxAdapter);
                                } catch (JSONException | NullPointerException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            else {
                    // On a non-success status the body is read once here, on the callback thread,
                    // and its "message" is shown through the main-thread helper.
                    JSONObject json_data = null;
                    try {
                        json_data= new JSONObject(response.body().string());
                            try {
                                backgroundThreadShortToast(getContext(),json_data.getString("message"));
                            } catch (JSONException | NullPointerException e){
                                e.printStackTrace();
                            }

                    } catch (JSONException | NullPointerException e){
                        e.printStackTrace();
                    }
                }
            }
        });
        setHasOptionsMenu(true);
    }
}
