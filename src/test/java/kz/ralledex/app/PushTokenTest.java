/*
 * Checks that a refreshed push token is posted to the backend for the signed-in user, and that a
 * refused post shows a toast. Each test signs in, queues one server reply and starts the
 * instance-ID service through refresh.
 */
package kz.ralledex.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PushTokenTest extends AppTest {
    /**
     * Returns the request the service made, or null if none arrives within ten seconds, so the
     * path assertions hold only when the service posts.
     */
    private RecordedRequest refresh(MockResponse reply) throws Exception {
        signIn("{\"ID\":\"5\",\"unique\":\"u5\"}");
        server.enqueue(reply);
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        return server.takeRequest(10, TimeUnit.SECONDS);
    }

    @Test
    public void aRefreshedTokenIsSentWithTheUsersId() throws Exception {
        RecordedRequest sent = refresh(new MockResponse().setBody("{\"success\":true}"));
        assertEquals("/api/v2/token/fcm/update", sent.getPath());
        // The customerID of 5 comes from the ID field of the user signed in by refresh.
        assertEquals("token=" + FirebaseInstanceId.getInstance().getToken() + "&customerID=5", sent.getBody().readUtf8());
        waitFor(() -> !ShadowLog.getLogsForTag("BRAT11111").isEmpty());
    }

    @Test
    public void aRefusedUpdateShowsAnError() throws Exception {
        refresh(new MockResponse().setResponseCode(500));
        waitFor(() -> "Ошибка".equals(ShadowToast.getTextOfLatestToast()));
    }
}
