package kz.ralledex.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Autorization extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autorization);
    }
}
