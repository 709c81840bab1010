/*
 * Shows a balance top-up screen. It reads the stored "UserInfo" JSON from shared preferences,
 * shows the payment rules text one line per TextView, and takes an amount from an EditText. Both
 * the button and the Enter key call getLinkForPays. That method checks the amount, posts it to the
 * server's "pay/in" endpoint and, when the reply reports success, opens a new webViwe fragment
 * with the returned redirect URL. The userInfo field is shared state: onCreateView must fill it
 * before getLinkForPays reads the user ID. showProgress and closeProgres toggle the overlay from
 * any thread.
 */
package kz.ralledex.app;

import static android.content.Context.MODE_PRIVATE;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class addBalancedFragments extends Fragment {

    /**
     * One client per fragment instance, reused for every top-up request.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Stays null until onCreateView parses it, and stays null if the stored value is not valid
     * JSON.
     */
    JSONObject userInfo;
    /**
     * Overlay and spinner are shown only through showProgress and closeProgres, which do the view
     * work on the main thread.
     */
    FrameLayout backProgress;
    ProgressBar progress;
    Toolbar toolbar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View root = inflater.inflate(R.layout.fragment_add_balanced_fragments, container, false);
        backProgress=root.findViewById(R.id.payFrProgresBack);
        progress=root.findViewById(R.id.payFrProgres);
        toolbar=root.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        // The toolbar back arrow pops this fragment's back stack entry and returns to the previous
        // screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        ConstraintLayout backgrounded = root.findViewById(R.id.backgrounded);
        // Holds an empty string when no theme was ever saved; it is read at the colour choice
        // below.
        SharedPreferences pref = getActivity().getSharedPreferences("MY_PREFERENCESS", MODE_PRIVATE);
        String theme=pref.getString("theme", "");
        backgrounded.setBackgroundColor(getResources().getColor(kz.ralledex.app.R.color.backgroundActivity));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("Пополнение баланса");

        try {
            // userInfo must be set here before getLinkForPays runs. If the stored "UserInfo" is
            // empty or is not valid JSON, it stays null. getLinkForPays then gets a
            // NullPointerException, which the catch around the request handles by closing the
            // progress overlay.
            userInfo = new JSONObject(loadText2("UserInfo"));
            // Reads the path payments.in.text. Any missing key throws a JSONException, caught
            // below, so no rules are shown, but userInfo may already be set if only this path is
            // absent.
            String rules =new JSONObject(loadText2("UserInfo")).getJSONObject("payments").getJSONObject("in").getString("text");
            // Each newline starts a new TextView, so "A\nB" gives two lines in the pravila layout.
            String[] rulesText=rules.split("\n");
            LinearLayout rulesLayout = root.findViewById(R.id.pravila);
            for(int i=0;i<rulesText.length;i++) {
                TextView textView = null;
                try {
                    textView = new TextView(getContext());
                    textView.setTextSize(15);
                    // Theme "1" gives backBlack text, while an empty or other numeric theme gives
                    // whiteText. A non-numeric theme throws NumberFormatException, which the inner
                    // catch handles.
                    if(!theme.isEmpty() && Integer.parseInt(theme)==1){
                        textView.setTextColor(getResources().getColor(kz.ralledex.app.R.color.backBlack));
                    }else{
                        textView.setTextColor(getResources().getColor(kz.ralledex.app.R.color.whiteText));
                    }
                    textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    textView.setText(rulesText[i]);
                    rulesLayout.addView(textView);
                } catch (Exception e) {
                    e.printStackTrace();
                    return textView;
                }
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        Button addBalanceButton=root.findViewById(R.id.clickAddBalanceGet);
        EditText summ=root.findViewById(R.id.summAddBalance);
        summ.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only a lone "0" is cleared, so a leading zero can never be typed, while "10" or
                // "100" stay untouched.
                if(editable.toString().length() == 1 && editable.toString().startsWith("0")) {
                    editable.clear();
                    Toast.makeText(getContext(), "Сумма пополнения должен быть больше 0", Toast.LENGTH_SHORT).show();
                }

            }
        });
        summ.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-down of Enter sends the request and consumes the event. Other keys
                // return false so the EditText still handles them.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN)&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        try {
                            // parseInt throws for empty text, non-digits or values beyond int
                            // range. The catch shows the minimum-amount toast for all of these
                            // cases.
                            getLinkForPays(Integer.parseInt(summ.getText().toString()));
                        }catch (Exception e){
                            Toast.makeText(getContext(), "Сумма пополнения не меньше 1000 тг", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        return true;
                }
                return false;
            }
        });
        addBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the button for 2000 ms blocks repeated taps. It reappears in onFinish
                // whether or not the request has finished.
                addBalanceButton.setVisibility(View.GONE);
                new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                    @Override
                    public void onFinish() {
                        addBalanceButton.setVisibility(View.VISIBLE);
                    }
                }.start();
                try {
                    getLinkForPays(Integer.parseInt(summ.getText().toString()));
                }catch (Exception e){
                    Toast.makeText(getContext(), "Сумма пополнения не меньше 1000 тг", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        setHasOptionsMenu(true);
        return root;
    }

    /**
     * Posting to the main looper lets the OkHttp callbacks call this from their worker thread. The
     * progress value is reset to 0 as well.
     */
    public void closeProgres(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                backProgress.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                progress.setProgress(0);
            }
        });
    }

    /**
     * Posts to the main looper like closeProgres, so it is safe to call from any thread.
     */
    public void showProgress(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                backProgress.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(0);
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears the activity's options menu while this fragment is shown. setHasOptionsMenu(true)
        // in onCreateView makes this callback run.
        menu.clear();
    }

    //Получить ссылку для пополнения баланса
    public void getLinkForPays(Integer summ){
        // Both bounds are inclusive. 1000 and 486000 are sent, 999 gets the minimum toast, and
        // 486001 gets the maximum toast.
        if(summ >= 1000 && summ <= 486000){
            showProgress();
            // The domain comes from configApp and the path "pay/in" is appended.
            String url = new configApp(getActivity()).returnDomain()+"pay/in";
            try {
                // userInfo being null here throws a NullPointerException, which the outer catch
                // turns into closing the overlay.
                String ID=userInfo.getString("ID");
                // Sent as multipart form fields. The amount becomes its decimal string, so 5000 is
                // sent as "5000".
                MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("token", "YOUR_API_TOKEN")
                        .addFormDataPart("unique", new configApp(getActivity()).returnUniq())
                        .addFormDataPart("ID", ID)
                        .addFormDataPart("amount", String.valueOf(summ))
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .post(body)
                        .build();

                // enqueue returns at once. The callbacks below run later on an OkHttp thread, not
                // the UI thread.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {e.printStackTrace();
                        // With no reply the overlay is closed and the message for a reply without a
                        // link is shown.
                        closeProgres();
                        history_transaction_contacts.backgroundThreadShortToast(getContext(), "Не удалось получить ссылку");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // onResponse runs on an OkHttp worker thread. The body is read here, once;
                        // both branches move its parsing and UI work onto the main thread.
                        final String reply = response.body().string();
                        if (response.isSuccessful()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable(){
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonObject = new JSONObject(reply);
                                        // A missing "success" key throws a JSONException, which is
                                        // only logged, but the overlay is still closed below.
                                        if(jsonObject.getBoolean("success")){
                                            // The fragment's context is cast to FragmentActivity
                                            // to reach the manager that holds fr_place.
                                            FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
                                            FragmentTransaction ft = fm.beginTransaction();
                                            Fragment fr = new webViwe();
                                            Bundle args = new Bundle();
                                            // The redirect URL is passed under the "link"
                                            // argument, read from result.redirectURL.
                                            args.putString("link", jsonObject.getJSONObject("result").getString("redirectURL"));
                                            fr.setArguments(args);
                                            // add rather than replace keeps this fragment under
                                            // the new one, and addToBackStack lets back return
                                            // here.
                                            ft.add(R.id.fr_place, fr).addToBackStack(null);
                                            ft.commit();
                                        }else{
                                            try {
                                                // The server's own message is shown. Without a
                                                // "message" key the generic failure text is used.
                                                Toast.makeText(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                            } catch (JSONException | NullPointerException e) {
                                                Toast.makeText(getContext(), "Не удалось получить ссылку", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    // Placed outside the try, so the overlay closes after success,
                                    // after a failure message, or after a parse error.
                                    closeProgres();
                                }
                            });
                        }else {
                            new Handler(Looper.getMainLooper()).post(new Runnable(){
                                @Override
                                public void run() {
                                    try {
                                        // A body that is not JSON skips the toast entirely and is
                                        // only logged.
                                        JSONObject jsonObject = new JSONObject(reply);
                                        try {
                                            Toast.makeText(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                        } catch (JSONException | NullPointerException e) {
                                            Toast.makeText(getContext(), "Не удалось получить ссылку", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    closeProgres();
                                }
                            });
                        }
                    }
                });
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                closeProgres();
            }
        }else{
            // These paths never called showProgress, so closeProgres only hides an overlay that is
            // already hidden.
            if(summ > 486000) {
                Toast.makeText(getContext(), "Сумма пополнения должен быть не больше 486 000 тг!", Toast.LENGTH_SHORT).show();
                closeProgres();
            } else {
                Toast.makeText(getContext(), "Сумма пополнения не меньше 1000 тг!", Toast.LENGTH_SHORT).show();
                closeProgres();
            }
        }
    }


    //работа с внутренней памятью
    private String loadText2(String key) {
        // Returns "" for a missing key. Parsing "" as a JSONObject throws, which is how a missing
        // UserInfo reaches the catch in onCreateView.
        SharedPreferences prefs = getActivity().getSharedPreferences("MY_PREFERENCESS", MODE_PRIVATE);
        return prefs.getString(key, "");
    }
}
