package kz.ralledex.app;

import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import okhttp3.OkHttpClient;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private final OkHttpClient client = new OkHttpClient();
    SharedPreferences sPref;
    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    }

}
