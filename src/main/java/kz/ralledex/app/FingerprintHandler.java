/*
 * Runs a fingerprint sign-in and, once the finger is accepted, checks the stored PIN with the
 * server. startAuth shows a non-cancelable prompt and starts FingerprintManager authentication
 * with this object as the callback. Each of the four callbacks goes into update, and only a
 * success continues: it reads the saved "pincode" and passes it to createPincode. createPincode
 * posts the user's ID, the unique value from configApp and the PIN to check/pin, and the reply is
 * handled on the main thread. On success the prompt is dismissed, an expiry time and the PIN are
 * saved, and the pays_keys fragment replaces the contents of fr_place; otherwise the server's
 * message is shown in a toast.
 */
package kz.ralledex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    /**
     * Cast to Activity and to FragmentActivity below, for the view lookup, preferences and the
     * fragment swap, so it must be a FragmentActivity.
     */
    private Context context;
    /**
     * Used for configApp and for the toasts' application context.
     */
    private Activity ac;
    AlertDialog.Builder builder;
    /**
     * Kept so that a successful PIN check can dismiss the prompt.
     */
    AlertDialog alert;
    public FingerprintHandler(Context context, Activity ac){
        this.context = context;
        this.ac = ac;
    }
    public void startAuth(FingerprintManager manager,
                          FingerprintManager.CryptoObject cryptoObject) {
        CancellationSignal cancellationSignal = new CancellationSignal();
        // Without the fingerprint permission the method returns before showing anything, so no
        // prompt appears and no callbacks follow.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        builder = new AlertDialog.Builder(context);
        builder
                .setMessage("Для того что бы войти в кошелек вам достаточно приложить палец к сканеру отпечатков на вашем устройстве.")
                .setCancelable(false)
                .setPositiveButton("Ввести PIN код", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                    }
                })
                .setTitle("Вход по отпечатку.")
                .setIcon(R.drawable.ic_palec)
        ;
        alert = builder.create();
        alert.show();
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);

    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        this.update("Fingerprint Authentication error\n" + errString, false);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        this.update("Fingerprint Authentication help\n" + helpString, false);
    }

    @Override
    public void onAuthenticationFailed() {
        this.update("Fingerprint Authentication failed.", false);
    }

    @Override
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {
        this.update("Fingerprint Authentication succeeded.", true);
    }

    /**
     * Only success == true leads anywhere; for false the method looks up the errorText view and
     * returns. A missing saved PIN is read as an empty string and is still sent.
     */
    public void update(String e, Boolean success){
        TextView textView = (TextView) ((Activity)context).findViewById(R.id.errorText);
        if(success){

            SharedPreferences myPref = context.getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
            String pinedned = "";
            try {

                pinedned = myPref.getString("pincode","");
                // Any exception from building or sending the request is printed, and the prompt
                // stays open.
                createPincode(pinedned);

            }catch (Exception er){
                er.printStackTrace();
            }

        }
    }
    public void createPincode(final String pinched){
        // UserInfo is the JSON user record saved at sign-in; its "ID" field identifies the user.
        SharedPreferences myPref = ((Activity)context).getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
        String userInfo = myPref.getString("UserInfo","");

        // Without a stored ID the request goes with an empty one, as configApp.getMyid gives, and
        // the server's refusal is shown.
        String userid = "";
        try {
            JSONObject jsonObjectInner = new JSONObject(userInfo);
            userid = jsonObjectInner.getString("ID");
        }catch (JSONException | NullPointerException e){
            e.printStackTrace();
        }
        final OkHttpClient client = new OkHttpClient();
        String domain = new configApp(ac).returnDomain() + "check/pin";
        final MediaType JSON
                = MediaType.parse("application/x-www-form-urlencoded");


        // A multipart form with three text parts: ID, the unique value from configApp, and the
        // PIN.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("ID", userid)
                .addFormDataPart("unique", new configApp(ac).returnUniq())
                .addFormDataPart("pin_code", pinched)
                .build();

        Request request = new Request.Builder()
                .url(domain)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here, on the callback thread, before the Runnable is posted.
                final String body = response.body().string();
                if (response.isSuccessful()) {

                    // Posted to the main looper because OkHttp calls back on a worker thread, and
                    // dialogs, toasts and fragment transactions need the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                // getBoolean throws if "success" is missing, which ends in the
                                // outer catch with nothing shown.
                                Boolean success = jsonObject.getBoolean("success");
                                if(success){

                                    if (alert != null) {
                                        alert.dismiss();
                                    }

                                    // PIN stays valid for five minutes from now
                                    SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    // 300000 ms is added before formatting, so a check at 14:02:10
                                    // stores an expiry ending in 14:07:10, in the device's default
                                    // time zone.
                                    long time= System.currentTimeMillis()+300000;
                                    Calendar c = Calendar.getInstance();
                                    c.setTimeInMillis(time);
                                    String timestamp = TIMESTAMP_FORMAT.format(new Date(c.getTimeInMillis()));


                                    SharedPreferences myPref = ((Activity)context).getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = myPref.edit();
                                    editor.putString("timerPinCode2", timestamp);
                                    // The PIN that passed is saved again alongside its expiry, and
                                    // commit writes both synchronously before the fragment
                                    // changes.
                                    editor.putString("pincode", pinched);
                                    editor.commit();



                                    FragmentTransaction ft = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();

                                    // addToBackStack lets Back return to the previous fragment in
                                    // fr_place.
                                    ft.replace(R.id.fr_place,new pays_keys()).addToBackStack(null);


                                    try {
                                        // commit throws IllegalStateException once the activity
                                        // has saved its state, for example when the reply arrives
                                        // after it went to the background; that exception is
                                        // caught and printed.
                                        int commit = ft.commit();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }else{

                                    try {
                                        String message = jsonObject.getString("message");
                                        // A rejected PIN shows the server's message; without one,
                                        // a fixed long toast is shown.
                                        Toast.makeText(ac.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                    }catch (JSONException | NullPointerException e){
                                        Toast.makeText(ac.getApplicationContext(), "Не удалось загрузить файл!", Toast.LENGTH_LONG).show();
                                    }



                                }

                            } catch (JSONException | NullPointerException  e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else {
                    // Non-2xx replies are handled the same way: the JSON message if present,
                    // otherwise the fixed text; a body that is not JSON is only printed.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                try {
                                    String message = jsonObject.getString("message");
                                    Toast.makeText(ac.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                }catch (JSONException | NullPointerException e){
                                    Toast.makeText(ac.getApplicationContext(), "Не удалось загрузить файл!", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException | NullPointerException  e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

    }
}
