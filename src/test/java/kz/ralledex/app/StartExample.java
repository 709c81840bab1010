/*
 * Runs the app headless with native graphics. It builds MainActivity, then builds the first
 * activity that MainActivity starts, passing it the same intent. After pumping the main looper, it
 * dumps the visible texts depth-first and renders the decor view into a PNG.
 */
package kz.ralledex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start (README, start.sh): points the settings at the backend stand-in,
 * starts the launcher, opens the screen it routes to, prints that screen's texts and saves it as
 * target/start.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        // These are set before any activity is built, so the endpoints are in place when the
        // launcher starts.
        System.setProperty("ralledex.domain", "http://127.0.0.1:8089/api/v2/");
        System.setProperty("ralledex.wssdomain", "ws://127.0.0.1:8090/");
        System.setProperty("ralledex.logos", "http://127.0.0.1:8089/logos/");
        System.setProperty("ralledex.probe", "localhost");
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // If the launcher starts nothing, next is null and the next line throws.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // One hundred idle passes with 20 ms sleeps give background work about two seconds to post
        // results back to the main thread before the snapshot.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(root);
        // createBitmap rejects a zero width or height, so this depends on the layout done during
        // setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private static void print(View view) {
        // Returning here skips the whole subtree of a hidden or gone view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Non-empty text is printed as is. An empty EditText with the hint Phone prints
            // [Phone], and other empty views print nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : view instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
