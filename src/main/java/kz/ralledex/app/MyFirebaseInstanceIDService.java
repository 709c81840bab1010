package kz.ralledex.app;

import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private final OkHttpClient client = new OkHttpClient();
    SharedPreferences sPref;
    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The new token goes to the server with the signed-in user's id; the reply is handled by
        // MyFirebaseInstanceIDService$1.
        sPref = getSharedPreferences("MY_PREFERENCESS", MODE_PRIVATE);
        try {
            String customerID = new JSONObject(sPref.getString("UserInfo", "")).getString("ID");
            Request request = new Request.Builder()
                    .url(new configApp(null).returnDomain() + "token/fcm/update")
                    .post(new FormBody.Builder().add("token", refreshedToken).add("customerID", customerID).build())
                    .build();
            client.newCall(request).enqueue(new MyFirebaseInstanceIDService$1(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
