package kz.ralledex.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The main host: fragments go into R.id.fr_place, the tabs are R.id.nav_view.
 */
public class startTabs extends AppCompatActivity {
    public String shareType;
    public String shareData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_tabs);
    }
}
