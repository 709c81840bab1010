/*
 * Drives the registration screen against a dispatcher that answers the phone check with a country
 * code and flag, answers every other API call with success, and records API requests in order. The
 * first recorded call is the phone check made when the screen opens. The second, if any, is the
 * registration post, so the tests read calls by index.
 */
package kz.ralledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends AppTest {
    private final List<RecordedRequest> calls = new ArrayList<>();

    private registration open(String phone) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Flag image fetches get a 404 and are not recorded, which keeps calls limited to
                // API requests.
                if (request.getPath().startsWith("/logos/")) {
                    return new MockResponse().setResponseCode(404);
                }
                // dispatch runs on the server's threads while the test thread reads calls, so adds
                // are locked.
                synchronized (calls) {
                    calls.add(request);
                }
                if (request.getPath().endsWith("check/phone")) {
                    return new MockResponse().setBody("{\"icon\":\"" + url("/logos/flags/kz.png") + "\",\"code\":\"KZ\"}");
                }
                return new MockResponse().setBody("{\"success\":true,\"message\":\"ok\"}");
            }
        });
        return Robolectric.buildActivity(registration.class, new Intent(context(), registration.class).putExtra("phone", phone)).setup().get();
    }

    private static void fill(registration screen, String name, String email, String password) {
        ((EditText) screen.findViewById(R.id.userName)).setText(name);
        ((EditText) screen.findViewById(R.id.userEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.newPassword)).setText(password);
    }

    @Test
    public void registrationSendsTheSixFieldsAndReturnsToSignIn() throws Exception {
        registration screen = open("+7 701-555");
        EditText phone = screen.findViewById(R.id.masked_edit_text);
        waitFor(() -> !phone.isEnabled());
        assertEquals("+7 701-555", phone.getText().toString());
        // The check sends only the digits of the phone, so +7 701-555 becomes 7701555.
        assertEquals("phone=7701555&unique=", calls.get(0).getBody().readUtf8());

        fill(screen, "Айдар", "a@b.kz", "secret1");
        screen.findViewById(R.id.imgNext).performClick();
        waitFor(screen::isFinishing);
        String sent = calls.get(1).getBody().readUtf8();
        // Form encoding turns the Cyrillic name into UTF-8 percent escapes and the @ into %40. The
        // device value is not pinned; the body must end with the country code KZ from the check.
        assertTrue(sent, sent.startsWith("phone=7701555&name=%D0%90%D0%B9%D0%B4%D0%B0%D1%80&password=secret1&email=a%40b.kz&device="));
        assertTrue(sent, sent.endsWith("&country=KZ"));
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("+7 701-555", back.getStringExtra("phone"));
    }

    @Test
    public void fieldChecksStopTheRequest() throws Exception {
        registration screen = open("");
        // Waiting for the phone check first means calls holds exactly one entry, so the final size
        // check proves that no validation case sent a request.
        waitFor(() -> calls.size() == 1);
        String[][] cases = {
                {"Айдар", "a@b.kz", "secret1", "Отсутствует номер телефона"},
                {"А", "a@b.kz", "secret1", "Укажите корректное имя!"},
                {"Айдар", "ab.kz", "secret1", "Укажите корректный E-mail!"},
                {"Айдар", "a@b.kz", "12345", "Вы указали слишком короткий пароль!"},
        };
        for (String[] c : cases) {
            ((EditText) screen.findViewById(R.id.masked_edit_text)).setText(c == cases[0] ? "" : "77015550000");
            fill(screen, c[0], c[1], c[2]);
            screen.findViewById(R.id.imgNext).performClick();
            waitFor(() -> c[3].equals(ShadowToast.getTextOfLatestToast()));
        }
        assertEquals(1, calls.size());
        assertFalse(screen.isFinishing());
    }
}
