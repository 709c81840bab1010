/*
 * Hosts the tab screens in a single container, switching them in openTab. onCreate does three
 * things: it records any content shared into the app, registers pinHider before any fragment
 * exists, and opens the chat list on a first start. showWallet empties the container and either
 * opens the wallet directly, if a stored unlock time lies in the future, or shows the PIN overlay.
 * pinHider hides that overlay whenever any fragment view is created in this manager. Activity
 * results are forwarded to every attached fragment, because the fragments launch activities
 * through this host.
 */
package kz.ralledex.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.Date;
import life.knowledge4.videotrimmer.utils.FileUtils;

/**
 * The main host: fragments go into R.id.fr_place, the tabs are R.id.nav_view (Chats, Feed,
 * Wallet). Content shared into the app waits in shareType/shareData for the first chat opened.
 */
public class startTabs extends AppCompatActivity {
    public String shareType;
    /**
     * Both stay null unless the app was started by ACTION_SEND with a text or image type.
     * shareData then holds either the text or a file path. They are public so fragments can read
     * them.
     */
    public String shareData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_tabs);
        // false limits the callbacks to fragments held directly by this manager, not to nested
        // child fragments.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(pinHider, false);
        Intent intent = getIntent();
        // A shared item whose type is neither text nor image leaves both fields null.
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
                // Returning false for an unknown item stops the bottom bar from marking it
                // selected.
                return openTab(item.getItemId());
            }
        });
        // After a recreation the FragmentManager restores the container itself, so opening chats
        // again would replace the restored screen.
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
        // A ChatList that already exists is kept, not rebuilt, so choosing the tab again keeps its
        // state.
        if (getSupportFragmentManager().findFragmentByTag("ChatList") == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fr_place, new chat(), "ChatList").commit();
        }
    }

    void showFeed() {
        // The feed is built anew each time its tab is selected.
        getSupportFragmentManager().beginTransaction().replace(R.id.fr_place, new testLenta()).commit();
    }

    /** Hides the PIN entry as soon as a screen shows in fr_place (the wallet after the PIN, or another tab). */
    private final FragmentManager.FragmentLifecycleCallbacks pinHider = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
            findViewById(R.id.pinEntry).setVisibility(View.GONE);
        }
    };

    /** The wallet behind the PIN (or a fingerprint, which replays the stored PIN); a PIN checked less than five minutes ago opens it at once. */
    void showWallet() {
        FragmentManager fm = getSupportFragmentManager();
        // A null name with INCLUSIVE pops the whole back stack, including a wallet left there by
        // an earlier visit.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment shown = fm.findFragmentById(R.id.fr_place);
        if (shown != null) {
            // commitNow removes the fragment synchronously, so the container is already empty when
            // the PIN overlay appears.
            fm.beginTransaction().remove(shown).commitNow();
        }
        SharedPreferences pref = getSharedPreferences("MY_PREFERENCESS", MODE_PRIVATE);
        // The zero-padded 24-hour pattern sorts as text in time order. On the same day, a stored
        // 12:05:00 compares greater than a current 12:03:10, so the wallet opens. A missing key
        // gives "", which is less than any timestamp, so the PIN is asked.
        if (pref.getString("timerPinCode2", "").compareTo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())) > 0) {
            // Put on the back stack, which the next showWallet pops before checking again.
            fm.beginTransaction().replace(R.id.fr_place, new pays_keys()).addToBackStack(null).commit();
            return;
        }
        findViewById(R.id.pinEntry).setVisibility(View.VISIBLE);
        // The same handler serves both the PIN button and the fingerprint path below.
        final FingerprintHandler handler = new FingerprintHandler(this, this);
        final EditText pinCode = findViewById(R.id.pinCode);
        final TextView errorText = findViewById(R.id.errorText);
        findViewById(R.id.pinEnter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinCode.getText().toString();
                // An empty PIN shows the error and is not checked; a non-empty one clears any
                // earlier error first.
                errorText.setText(pin.isEmpty() ? getString(R.string.wallet_pin_empty) : "");
                if (!pin.isEmpty()) {
                    handler.createPincode(pin);
                }
            }
        });
        FingerprintManager fingerprints = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        // The fingerprint path is offered only when hardware exists and a PIN has been stored
        // under "pincode"; getSystemService may return null on devices without the service.
        if (fingerprints != null && fingerprints.isHardwareDetected() && !pref.getString("pincode", "").isEmpty()) {
            handler.startAuth(fingerprints, null);
        }
    }

    /**
     * The fragments start activities from this activity, so their results are handed on to
     * every fragment it holds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // getFragments lists only the fragments added to this manager, so child fragments get
        // results only if their parents pass them on.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
