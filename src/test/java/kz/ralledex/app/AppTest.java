package kz.ralledex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the app's tests: the server is a MockWebServer that configApp points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MockWebServer server;
    /** The chat socket as the server holds it, and the frames the app sent on it. */
    protected volatile WebSocket socket;
    /**
     * Copy-on-write because the server's thread adds frames while the test thread reads and
     * removes them.
     */
    protected final List<JSONObject> frames = new CopyOnWriteArrayList<>();
    /** Taken once: server.url waits on the lock that shutdown holds, so a reply that called it could stall the shutdown. */
    private HttpUrl base;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
        base = server.url("/");
        // Set before any activity is built, so every address the app derives from these properties
        // lands on this server.
        System.setProperty("ralledex.domain", url("/api/v2/").toString());
        System.setProperty("ralledex.wssdomain", url("/ws").toString());
        System.setProperty("ralledex.logos", url("/logos/").toString());
        System.setProperty("ralledex.probe", "localhost");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected HttpUrl url(String path) {
        return base.resolve(path);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * commit() rather than apply() writes synchronously, so an activity built on the next line
     * already sees the user.
     */
    protected static void signIn(String userJson) {
        context().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE).edit().putString("UserInfo", userJson).commit();
    }

    /** The chat socket's upgrade; the frames the app sends are kept in frames. */
    protected MockResponse socketUpgrade() {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                socket = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    frames.add(new JSONObject(text));
                } catch (JSONException e) {
                    // Every frame the app sends must be a JSON object; any other text throws here
                    // instead of being recorded.
                    throw new IllegalArgumentException(text, e);
                }
            }
        });
    }

    /** The next frame the app sent with that command. */
    protected JSONObject sentFrame(String cmd) throws Exception {
        // Waits for a match and then takes the earliest one.
        waitFor(() -> frames.stream().anyMatch(f -> f.optString("cmd").equals(cmd)));
        JSONObject frame = frames.stream().filter(f -> f.optString("cmd").equals(cmd)).findFirst().get();
        // Removing it means each call consumes one frame, so the next call with the same cmd
        // returns the following frame.
        frames.remove(frame);
        return frame;
    }

    /** Runs the main looper until the condition holds (replies arrive on other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second limit on the wait.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The main looper is idled on every round so callbacks posted from background replies
            // run before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }
}
