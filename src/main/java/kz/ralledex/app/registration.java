/*
 * Activity that signs up a new user: it collects phone, name, e-mail and password, checks them
 * locally, sends them to the server and then returns to MainActivity with the phone. When it is
 * created, checkPhoneNew sends the phone from the launching intent to the server. A successful
 * answer shows the country flag, locks the phone field and stores the country code in userCountry.
 * registeredNew later sends that code, so it is null if the check has not yet succeeded.
 * checkPhoneOld and registeredOld do the same two requests through raw OkHttp with multipart form
 * bodies.
 */
package kz.ralledex.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.squareup.picasso.Picasso;

import java.io.IOException;

import kz.ralledex.app.newest.IntAuthReg;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class registration extends AppCompatActivity {
    AppCompatEditText newPassword, renewPassword;
    Button signInLink;
    EditText userName;
    EditText userEmail;
    ImageView imgNext;
    EditText phoneInput;
    /**
     * Stays null until a successful checkPhoneNew response sets it; the register button passes
     * whatever it holds at that moment.
     */
    String userCountry;
    /**
     * Shared by checkPhoneOld and registeredOld; the Retrofit paths build their own clients.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getSupportActionBar().hide();
        imgNext = findViewById(R.id.imgNext);
        TextView versionText = findViewById(R.id.txtVersion);
        // The label gets the app's versionName and the device SDK level, for example "1.2 (30)";
        // if the lookup fails, the layout's own text stays.
        try {
            PackageInfo pkg = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionText.setText("Версия сборки: "+ pkg.versionName+" ("+Build.VERSION.SDK_INT+")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        phoneInput = findViewById(R.id.masked_edit_text);
        userName = findViewById(R.id.userName);
        userEmail = findViewById(R.id.userEmail);
        newPassword = findViewById(R.id.newPassword);
        signInLink = findViewById(R.id.submitPass);
        // finish() only marks this activity to close, so the startActivity after it still runs;
        // the current phone field text, as displayed, goes back as the "phone" extra.
        signInLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    finish();
                    Intent intent = new Intent(registration.this, MainActivity.class);
                    intent.putExtra("phone",phoneInput.getText().toString());
                    startActivity(intent);
            }
        });
        imgNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The checks run in order and only the first failing one shows its toast. For
                // example, phone "7701" with name "A" stops at the name check, because length 1 is
                // not above 1. "a@b" passes the e-mail check (3 chars with an "@"), and a password
                // needs at least 6 chars.
                if (phoneInput.getText().toString().length() > 0) {
                    if (userName.getText().toString().length() > 1) {
                        if (userEmail.getText().toString().length() > 2 && userEmail.getText().toString().indexOf("@") != -1) {
                            if (newPassword.getText().toString().length() > 5) {
                                // The phone is stripped of '+', '-' and spaces, as in checkPhoneNew.
                                registeredNew(userName.getText().toString(), phoneInput.getText().toString().replace("+", "").replace("-","").replace(" ",""), newPassword.getText().toString(), userCountry, Build.MODEL, userEmail.getText().toString());
                            } else {
                                // The helper posts the toast, so on the main thread it appears
                                // just after this click handler returns.
                                backgroundThreadShortToast(getApplicationContext(),"Вы указали слишком короткий пароль!");
                            }
                        }else {
                            backgroundThreadShortToast(getApplicationContext(),"Укажите корректный E-mail!");
                        }
                    }else {
                        backgroundThreadShortToast(getApplicationContext(),"Укажите корректное имя!");
                    }
                }else {
                    backgroundThreadShortToast(getApplicationContext(),"Отсутствует номер телефона");
                }

            }
        });
        // Called after all views are bound, because its callback writes into phoneInput.
        checkPhoneNew();
    }

    /**
     * Builds a Retrofit client for the configured domain on each call and checks the launching
     * phone together with the value from returnUniq.
     */
    void checkPhoneNew(){
        Retrofit retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(new configApp(this).returnDomain())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        IntAuthReg reg = retrofit.create(IntAuthReg.class);

        // The intent must carry a "phone" extra, since replace is called on it directly. Stripping
        // turns "+7 701-12" into "770112".
        reg.checkPhone(getIntent().getStringExtra("phone").replace("+","").replace("-","").replace(" ",""),new configApp(this).returnUniq()).enqueue(new Callback<ResponseBody>() {
            // Retrofit on Android delivers this callback on the main thread, so views are touched
            // directly here.
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonCont = new JSONObject(response.body().string());
                        ImageButton flagImg = findViewById(R.id.flagCountry);
                        // If "icon" is missing, getString throws before the field is filled or
                        // locked, and userCountry stays unset.
                        Picasso.get().load(jsonCont.getString("icon")).into(flagImg);
                        // The field shows the extra unstripped and is disabled, so the number
                        // registered is the one just checked.
                        phoneInput.setText(getIntent().getStringExtra("phone"));
                        phoneInput.setEnabled(false);
                        userCountry = jsonCont.getString("code");
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-2xx status leaves the phone editable and userCountry null.
                    backgroundThreadShortToast(getApplicationContext(),"Ошибка! Проверьте интернет и Попробуйте еще раз");
                }
            }
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                backgroundThreadShortToast(getApplicationContext(),"Ошибка! Проверьте интернет и Попробуйте еще раз");
                t.printStackTrace();
            }
        });
    }

    void checkPhoneOld(){
            // Posts the form fields "unique" and stripped "phone" to "<domain>check/phone".
            final String url = new configApp(this).returnDomain()+"check/phone";

            // Kept in an effectively final local so the posted Runnable can read the extra later.
            Intent intent = getIntent();
            MultipartBody postBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("unique", new configApp(this).returnUniq())
                    .addFormDataPart("phone", intent.getStringExtra("phone").replace("+","").replace("-","").replace(" ",""))
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .post(postBody)
                    .build();
               // OkHttp runs these callbacks on a background thread, which is why the UI work
               // below is posted to the main looper.
               client.newCall(request).enqueue(new okhttp3.Callback() {
                    public void onFailure(okhttp3.Call call, IOException e) {
                        backgroundThreadShortToast(getApplicationContext(),"Ошибка!");
                        e.printStackTrace();
                    }
                    public void onResponse(okhttp3.Call call, final okhttp3.Response response) throws IOException {

                        if (response.isSuccessful()) {
                            // The body is read here, on the callback thread, before the Runnable
                            // is posted.
                            final String body = response.body().string();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonCont = new JSONObject(body);
                                        ImageButton flagImg = findViewById(R.id.flagCountry);
                                        Picasso.get().load(jsonCont.getString("icon")).into(flagImg);
                                        phoneInput.setText(intent.getStringExtra("phone"));
                                        phoneInput.setEnabled(false);
                                        userCountry = jsonCont.getString("code");
                                    } catch (JSONException | NullPointerException e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // Unlike checkPhoneNew, a non-2xx status here is reported as the app
                            // not working in this country.
                            backgroundThreadShortToast(getApplicationContext(),"Приложение не работает в данной стране!");

                        }
                    }
                });
        }

    /**
     * Hides the next button to stop double submits while the request is in flight. The server
     * answer, or the 30 s timer, brings it back.
     */
    public void registeredNew(String name,String phone,String password,String country, String device, String email){
        Toast.makeText(this, "Ожидайте ответ от сервера в течении 30 сек", Toast.LENGTH_LONG).show();
        imgNext.setVisibility(View.GONE);
        // 30000 ms total with 1000 ms ticks; onTick does nothing and only onFinish matters. The
        // timer keeps running even after a failure path has already shown the button again.
        new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                imgNext.setVisibility(View.VISIBLE);
            }
        }.start();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(new configApp(this).returnDomain())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        IntAuthReg reg = retrofit.create(IntAuthReg.class);

        // The interface takes phone, name, password, email, device, country, which is a different
        // order from this method's own parameters.
        reg.registr(phone,name,password,email,device,country).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The body is parsed whatever the HTTP status: an error status carries its
                    // "message" in errorBody().
                    JSONObject jsonCont = new JSONObject((response.isSuccessful() ? response.body() : response.errorBody()).string());

                     // A missing "success" key throws into the outer catch, which re-shows the
                     // button without any toast.
                     if (jsonCont.getBoolean("success")){
                        // On success, MainActivity gets the phone as displayed in the field, and
                        // this activity closes.
                        Toast.makeText(registration.this, "Вы зарегистрированы! Теперь Введите ваш телефон и пароль для входа!", Toast.LENGTH_LONG).show();
                         Intent intent = new Intent(registration.this, MainActivity.class);
                         intent.putExtra("phone",phoneInput.getText().toString());
                         startActivity(intent);
                         finish();
                    }else {
                         try {
                             // Shows the server's "message". If that key is absent, the catch
                             // shows a generic failure toast instead.
                             backgroundThreadShortToast(getApplicationContext(),jsonCont.getString("message"));
                             imgNext.setVisibility(View.VISIBLE);
                         } catch (JSONException | NullPointerException e){
                             backgroundThreadShortToast(getApplicationContext(),"Не удалось произвести регистрацию!");
                             imgNext.setVisibility(View.VISIBLE);
                         }
                    }
                } catch (JSONException | NullPointerException | IOException e) {
                    e.printStackTrace();
                    imgNext.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                backgroundThreadShortToast(getApplicationContext(),"Ошибка!");
                t.printStackTrace();
                imgNext.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The same registration through OkHttp. Unlike registeredNew, it leaves the next button as it
     * is in every branch.
     */
    public void registeredOld(final String name,final  String phone, final String password, final String country, final String device, final String email){



        // Posts to "<domain>registration" as multipart form data. The Content-Type header added
        // below names url-encoded instead.
        final String url = new configApp(this).returnDomain()+"registration";

        MultipartBody postBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("phone", phone)
                .addFormDataPart("password", password)
                .addFormDataPart("name", name)
                .addFormDataPart("country", country)
                .addFormDataPart("email", email)
                .addFormDataPart("device", device)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(postBody)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            public void onFailure(okhttp3.Call call, IOException e) {
                backgroundThreadShortToast(getApplicationContext(),"Ошибка!");
                e.printStackTrace();
            }
            public void onResponse(okhttp3.Call call, final okhttp3.Response response) throws IOException {

                if (response.isSuccessful()) {
                    // The body is read on the callback thread; only the parsing and navigation are
                    // posted to the main thread.
                    final String body = response.body().string();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonCont = new JSONObject(body);
                                if (jsonCont.getBoolean("success")){
                                   // finish() comes before startActivity here; both still take
                                   // effect.
                                   finish();
                                    Intent intent = new Intent(registration.this, MainActivity.class);
                                    intent.putExtra("phone",phoneInput.getText().toString());
                                    startActivity(intent);
                                }else {
                                    try {

                                        backgroundThreadShortToast(getApplicationContext(),jsonCont.getString("message"));

                                    } catch (JSONException | NullPointerException e){
                                        backgroundThreadShortToast(getApplicationContext(),"Не удалось произвести регистрацию!");
                                    }
                                }
                            } catch (JSONException | NullPointerException e){
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // This branch stays on the OkHttp thread, which works because the toast helper
                    // does its own posting to the main thread.
                    try {
                        // Reads the error JSON's "message". If it is absent, a "try later" toast
                        // is shown. An IOException from string() is not caught here and leaves
                        // onResponse.
                        JSONObject jsonCont = new JSONObject(response.body().string());
                        try {
                            backgroundThreadShortToast(getApplicationContext(),jsonCont.getString("message"));
                        } catch (JSONException | NullPointerException e){
                            backgroundThreadShortToast(getApplicationContext(),"Ошибка регистрации, попробуйте позднее!");
                        }
                    } catch (JSONException | NullPointerException e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Can be called from any thread: it posts the toast to the main looper. A null context or
     * message is dropped without a toast. Callers pass the application context, so the toast can
     * still show after the activity has closed.
     */
    public static void backgroundThreadShortToast(final Context context, final String msg) {
        if (context != null && msg != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Replaces the default back action with a confirmation dialog; super is not called, so back
     * does nothing else. The dialog cannot be dismissed by tapping outside it: the positive button
     * finishes this activity, and the negative one only closes the dialog.
     */
    public void onBackPressed(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Закрыть приложение Indigo24").setCancelable(false).setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();

    }
}
