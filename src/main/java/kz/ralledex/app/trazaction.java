/*
 * Builds its ListView in code and binds it to an adapter over the shared history list. It then
 * posts the session's unique value and customer ID as a multipart form to get/payments. The reply
 * is read on OkHttp's worker thread, then handed to the main thread, where it is parsed, the list
 * is refilled and the adapter is notified.
 */
package kz.ralledex.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;

import kz.ralledex.app.adapterForList.adapter.AdapterForHistory;
import kz.ralledex.app.adapterForList.objected.Hostory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "История платежей": the user's payments (get/payments: logo, account, created, amount, status).
 */
public class trazaction extends Fragment {
    /**
     * Each fragment instance makes its own client.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * The adapter reads this same list, so it is only changed on the main thread.
     */
    ArrayList<Hostory> history = new ArrayList<>();
    AdapterForHistory adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView list = new ListView(getContext());
        list.setBackgroundColor(getResources().getColor(R.color.white));
        adapter = new AdapterForHistory(getActivity(), history);
        list.setAdapter(adapter);
        configApp config = new configApp(getActivity());
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("unique", config.returnUniq())
                .addFormDataPart("customerID", config.getMyid())
                .build();
        // enqueue runs both callbacks on an OkHttp background thread, not the main thread.
        client.newCall(new Request.Builder().url(config.returnDomain() + "get/payments").post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The toast goes through a helper because this callback is not on the main thread.
                history_transaction_contacts.backgroundThreadShortToast(getContext(), "Ошибка!");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the main thread; string() consumes and closes it.
                final String reply = response.body().string();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The reply must have the shape {"result":{"payments":[...]}}. Any
                            // other shape throws and leaves the old list on screen.
                            JSONArray payments = new JSONObject(reply).getJSONObject("result").getJSONArray("payments");
                            // The list is cleared before refilling, so a repeated load does not
                            // duplicate rows.
                            history.clear();
                            for (int i = 0; i < payments.length(); i++) {
                                history.add(new Hostory(payments.getJSONObject(i)));
                            }
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        return list;
    }
}
