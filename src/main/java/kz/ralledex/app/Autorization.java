/*
 * Sign-in screen. It fills the phone field from a "phone" intent extra when one is given. Pressing
 * sign-in sends the normalized phone and the password to the server's auth call, and the
 * registration button passes the typed phone on to the registration screen. auth builds a Retrofit
 * client against the domain from configApp, and the asynchronous reply decides the outcome. A
 * success stores the user record in shared preferences and replaces this screen with the tabs;
 * anything else shows a toast.
 */
package kz.ralledex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import kz.ralledex.app.newest.IntAuthReg;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class Autorization extends AppCompatActivity {
    EditText phoneInput;
    EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autorization);
        phoneInput = findViewById(R.id.authPhone);
        passwordInput = findViewById(R.id.authPassword);
        if (getIntent().getStringExtra("phone") != null) {
            phoneInput.setText(getIntent().getStringExtra("phone"));
        }
        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Strips plus signs, dashes and spaces, so "+1 234-56" is sent as "123456"; the
                // password is sent as typed.
                auth(phoneInput.getText().toString().replace("+", "").replace("-", "").replace(" ", ""),
                        passwordInput.getText().toString());
            }
        });
        findViewById(R.id.btnRegistration).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Autorization.this, registration.class);
                // The raw text, not the stripped form, is passed to registration.
                intent.putExtra("phone", phoneInput.getText().toString());
                startActivity(intent);
            }
        });
    }

    /**
     * On success the reply's "result" user object is stored as "UserInfo" and the tabs open;
     * otherwise the server's "message" is shown.
     */
    void auth(String phone, String password) {
        // A new Retrofit instance is built on each sign-in attempt.
        Retrofit retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(new configApp(this).returnDomain())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        IntAuthReg reg = retrofit.create(IntAuthReg.class);
        reg.auth(phone, password).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Error replies are parsed too, so that the server's JSON message can be read
                    // from them; a missing body throws NullPointerException and lands in the
                    // catch.
                    ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody();
                    JSONObject jsonCont = new JSONObject(body.string());
                    // optBoolean gives false when "success" is absent, so such replies count as
                    // failures.
                    if (jsonCont.optBoolean("success")) {
                        // commit writes synchronously, so the stored user record is in place
                        // before the tabs screen starts; a missing "result" object throws
                        // JSONException and shows the generic error instead.
                        getSharedPreferences("MY_PREFERENCESS", MODE_PRIVATE).edit()
                                .putString("UserInfo", jsonCont.getJSONObject("result").toString()).commit();
                        startActivity(new Intent(Autorization.this, startTabs.class));
                        finish();
                    } else {
                        // The server's message is shown when present; otherwise a fixed
                        // wrong-phone-or-password text is shown.
                        registration.backgroundThreadShortToast(getApplicationContext(), jsonCont.optString("message", "Неверный телефон или пароль!"));
                    }
                } catch (JSONException | NullPointerException | IOException e) {
                    e.printStackTrace();
                    registration.backgroundThreadShortToast(getApplicationContext(), "Ошибка! Проверьте интернет и Попробуйте еще раз");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                registration.backgroundThreadShortToast(getApplicationContext(), "Ошибка! Проверьте интернет и Попробуйте еще раз");
                t.printStackTrace();
            }
        });
    }
}
