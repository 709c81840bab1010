/*
 * Sends each refreshed Firebase messaging token to the server together with the signed-in user's
 * ID. onTokenRefresh reads the ID from the UserInfo record in shared preferences and posts a form
 * with token and customerID to token/fcm/update. The OkHttp callback then posts to the main
 * looper: it logs on success and shows a short error toast when the request fails or the reply is
 * non-2xx. When no user record is stored, the JSON parse fails and nothing is sent.
 */
package kz.ralledex.app;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    /**
     * One client per service instance, reused across token refreshes.
     */
    private final OkHttpClient client = new OkHttpClient();
    SharedPreferences sPref;
    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The new token goes to the server with the signed-in user's id; the reply is handled by
        // the Callback passed to enqueue.
        sPref = getSharedPreferences("MY_PREFERENCESS", MODE_PRIVATE);
        try {
            // A record without an "ID" field also throws JSONException, so the request is skipped
            // and the error is only printed.
            String customerID = new JSONObject(sPref.getString("UserInfo", "")).getString("ID");
            Request request = new Request.Builder()
                    .url(new configApp(null).returnDomain() + "token/fcm/update")
                    .post(new FormBody.Builder().add("token", refreshedToken).add("customerID", customerID).build())
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // OkHttp calls back on a worker thread, so the toast is posted to the main
                    // looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is never read, so the response is closed at once; its status code
                    // is still available afterwards.
                    response.close();
                    if (response.isSuccessful()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("BRAT11111", "YES");
                            }
                        });
                    } else {
                        // Non-2xx replies show the same generic error toast as a network failure.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
