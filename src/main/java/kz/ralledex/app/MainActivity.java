package kz.ralledex.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: a stored user opens the tabs, anyone else the sign-in screen with the "phone"
 * this activity was given.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "UserInfo" reads as "", so an absent and an empty value both lead to sign-in.
        String userInfo = getSharedPreferences("MY_PREFERENCESS", MODE_PRIVATE).getString("UserInfo", "");
        Intent next;
        if (userInfo.isEmpty()) {
            next = new Intent(this, Autorization.class);
            // "phone" is passed on as received and may be null.
            next.putExtra("phone", getIntent().getStringExtra("phone"));
        } else {
            next = new Intent(this, startTabs.class);
        }
        startActivity(next);
        // Finishing keeps back from the next screen from returning here.
        finish();
    }
}
