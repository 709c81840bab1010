/*
 * Robolectric tests of signing in. The launcher activity forwards to the sign-in screen or to the
 * tabs, depending on whether a user is stored. The sign-in screen posts the phone and password to
 * the mock server. It then either stores the returned user and finishes, or shows the server's
 * refusal as a toast. Replies come from the queue of the base class's MockWebServer, and waitFor
 * runs the main looper until the reply, handled on another thread, has reached the screen.
 */
package kz.ralledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    @Test
    public void launcherOpensSignInWithoutUserAndTabsWithOne() {
        // With no stored user, MainActivity starts Autorization and passes the phone extra through
        // unchanged.
        Intent withPhone = new Intent(context(), MainActivity.class).putExtra("phone", "+7 701");
        Intent next = shadowOf(Robolectric.buildActivity(MainActivity.class, withPhone).setup().get()).getNextStartedActivity();
        assertEquals(Autorization.class.getName(), next.getComponent().getClassName());
        assertEquals("+7 701", next.getStringExtra("phone"));

        // Storing a user JSON under UserInfo is all that turns the same launch into the tabs.
        signIn("{\"ID\":\"1\",\"unique\":\"u1\"}");
        next = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(startTabs.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signInStoresTheUserAndOpensTheTabs() throws Exception {
        // Enqueued before the click, so the sign-in request gets this reply; its result object
        // becomes the stored user, nested payments included.
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"result\":{\"ID\":\"7\",\"unique\":\"abc\",\"payments\":{\"in\":{\"text\":\"rules\"}}}}"));
        Autorization screen = Robolectric.buildActivity(Autorization.class).setup().get();
        ((EditText) screen.findViewById(R.id.authPhone)).setText("+7 701-000");
        ((EditText) screen.findViewById(R.id.authPassword)).setText("secret1");
        screen.findViewById(R.id.btnSignIn).performClick();

        RecordedRequest request = server.takeRequest();
        assertEquals("/api/v2/check/authentication", request.getPath());
        // The phone goes out as digits only: "+7 701-000" loses its plus, space and dash and
        // becomes 7701000.
        assertEquals("phone=7701000&password=secret1", request.getBody().readUtf8());
        // Waits for either outcome, so a run that starts an activity without finishing fails on
        // the assertion below rather than on the timeout.
        waitFor(() -> shadowOf(screen).getNextStartedActivity() != null || screen.isFinishing());
        assertTrue(screen.isFinishing());
        // Reads the raw preference back from the same file and key that signIn writes.
        JSONObject stored = new JSONObject(context().getSharedPreferences("MY_PREFERENCESS", 0).getString("UserInfo", ""));
        // configApp reports the ID from the reply, 7, once the screen has stored it.
        assertEquals("7", new configApp(screen).getMyid());
        assertEquals("rules", stored.getJSONObject("payments").getJSONObject("in").getString("text"));
    }

    @Test
    public void refusedSignInShowsTheServersMessage() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"success\":false,\"message\":\"Неверный пароль\"}"));
        Autorization screen = Robolectric.buildActivity(Autorization.class).setup().get();
        // Clicked with both fields empty; the toast below still carries the server's message, so
        // the refusal came from the reply.
        screen.findViewById(R.id.btnSignIn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Неверный пароль", ShadowToast.getTextOfLatestToast());
        // A refusal leaves the user on the sign-in screen with nothing new started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
