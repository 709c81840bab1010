package kz.ralledex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockWebServer;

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

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
        System.setProperty("ralledex.domain", server.url("/api/v2/").toString());
        System.setProperty("ralledex.wssdomain", server.url("/ws").toString());
        System.setProperty("ralledex.logos", server.url("/logos/").toString());
        System.setProperty("ralledex.probe", "localhost");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void signIn(String userJson) {
        context().getSharedPreferences("MY_PREFERENCESS", Context.MODE_PRIVATE).edit().putString("UserInfo", userJson).commit();
    }

    /** Runs the main looper until the condition holds (replies arrive on other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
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
