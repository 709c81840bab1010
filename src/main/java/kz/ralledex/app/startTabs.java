package kz.ralledex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import life.knowledge4.videotrimmer.utils.FileUtils;

/**
 * The main host: fragments go into R.id.fr_place, the tabs are R.id.nav_view (Chats, Feed,
 * Wallet). Content shared into the app waits in shareType/shareData for the first chat opened.
 */
public class startTabs extends AppCompatActivity {
    public String shareType;
    public String shareData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_tabs);
        Intent intent = getIntent();
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null) {
            if (intent.getType().startsWith("text/")) {
                shareType = "text";
                shareData = intent.getStringExtra(Intent.EXTRA_TEXT);
            } else if (intent.getType().startsWith("image/")) {
                shareType = "image";
                shareData = FileUtils.getPath(this, (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
            }
        }
        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                return openTab(item.getItemId());
            }
        });
        if (savedInstanceState == null) {
            openTab(R.id.navigation_chats);
        }
    }

    boolean openTab(int itemId) {
        if (itemId == R.id.navigation_chats) {
            showChats();
        } else if (itemId == R.id.navigation_feed) {
            showFeed();
        } else if (itemId == R.id.navigation_wallet) {
            showWallet();
        } else {
            return false;
        }
        return true;
    }

    void showChats() {
        if (getSupportFragmentManager().findFragmentByTag("ChatList") == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fr_place, new chat(), "ChatList").commit();
        }
    }

    void showFeed() {
    }

    void showWallet() {
    }

    /**
     * The fragments start activities from this activity, so their results are handed on to
     * every fragment it holds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
