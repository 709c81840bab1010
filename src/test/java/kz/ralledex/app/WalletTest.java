/*
 * Drives the wallet tab of startTabs under Robolectric against the mock web server from the base
 * class. Each test then walks one part of the wallet: the PIN gate, top-up, the payments hub, a
 * service form or the transfer history. It checks both the screens and the multipart fields the
 * app sent. The dispatcher installed in serveWallet answers by path suffix and records every call
 * outside /logos/ and /files/ in calls. A test may override any answer through replies before it
 * opens the wallet. The helpers find the fragment in fr_place, a page of the hub, a recorded call
 * or a multipart field, and idle runs queued main-thread work before the next check.
 */
package kz.ralledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.ralledex.app.adapterForList.adapter.InpInServiceAdapter;
import kz.ralledex.app.adapterForList.objected.InpService;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

public class WalletTest extends AppTest {
    /**
     * Reply for get/pays with two categories. The first has one service whose fields come in this
     * order: a select with two options, a phone field with QR and a mask, and a plain string. The
     * service-form test depends on that order (row 0 select, row 1 phone, row 2 string). The
     * search test depends on "Газ" appearing in only one service name.
     */
    private static final String CATALOGUE = "{\"logoURL\":\"/logos/\",\"result\":{\"categories\":["
            + "{\"name\":\"Связь\",\"icon\":\"c.png\",\"dataServices\":[{\"id\":7,\"name\":\"Газ и связь\",\"icon\":\"s.png\",\"paymentID\":\"A-1\",\"fields\":["
            + "{\"type\":\"select\",\"placeHolder\":\"Период\",\"select\":[{\"title\":\"Май\"},{\"title\":\"Июнь\"}]},"
            + "{\"type\":\"phone\",\"placeHolder\":\"Телефон\",\"qr\":true,\"mask\":\"+7 (***) ***-**-**\"},{\"type\":\"string\",\"placeHolder\":\"Логин\"}]}]},"
            + "{\"name\":\"Вода\",\"icon\":\"w.png\",\"dataServices\":[{\"id\":8,\"name\":\"Водоканал\",\"icon\":\"v.png\",\"fields\":[]}]}]}}";
    /**
     * Requests the dispatcher recorded, in arrival order. They are added from the server's thread,
     * so adding and searching both lock on the list itself.
     */
    private final List<RecordedRequest> calls = new ArrayList<>();
    /** A test's own reply for a call whose path ends with the key. */
    private final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    /**
     * Built and set up anew for each test in serveWallet, after the dispatcher is in place, so any
     * calls made during setup already get these answers.
     */
    private startTabs tabs;

    @Before
    public void serveWallet() {
        // The rules text holds two lines split by a newline, which topUpOpensThePaymentPage
        // expects as two children of pravila.
        signIn("{\"ID\":\"1\",\"unique\":\"u1\",\"payments\":{\"in\":{\"text\":\"Правило 1\\nПравило 2\"}}}");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // The avatar URL is /files/ plus "a.png", so the /files/a prefix catches it here
                // and answers 404. Logos also answer 404, so image loads get nothing.
                if (path.startsWith("/logos/") || path.startsWith("/files/a")) {
                    return new MockResponse().setResponseCode(404);
                }
                // Any other file, such as r5.pdf, gets the receipt body that the share check reads
                // back from disk. Neither kind of file request is recorded in calls.
                if (path.startsWith("/files/")) {
                    return new MockResponse().setBody("%PDF-1.4 receipt");
                }
                synchronized (calls) {
                    calls.add(request);
                }
                // Reads a clone because okio's Buffer.clone copies the bytes, so the recorded
                // request keeps its full body for field() later.
                String body = request.getBody().clone().readUtf8();
                // A test's override wins over every default below. ConcurrentHashMap has no
                // iteration order, so two keys that are both suffixes of one path could match
                // either way.
                for (Map.Entry<String, MockResponse> reply : replies.entrySet()) {
                    if (path.endsWith(reply.getKey())) {
                        return reply.getValue();
                    }
                }
                // Passes only when 1234 stands as a whole part value between CRLFs. Any other PIN,
                // such as 9999, gets the refusal message the gate test expects as a toast.
                if (path.endsWith("check/pin")) {
                    return new MockResponse().setBody(body.contains("\r\n1234\r\n") ? "{\"success\":true}" : "{\"success\":false,\"message\":\"Неверный PIN код!\"}");
                } else if (path.endsWith("pay/in")) {
                    // Sends the app to a page on this same server, which the top-up test expects
                    // the WebView to load.
                    return new MockResponse().setBody("{\"success\":true,\"result\":{\"redirectURL\":\"" + url("/pay/page?id=3") + "\"}}");
                } else if (path.endsWith("get/pays")) {
                    return new MockResponse().setBody(CATALOGUE);
                } else if (path.endsWith("get/payments")) {
                    return new MockResponse().setBody("{\"success\":true,\"result\":{\"payments\":[{\"logo\":\"/logos/t.png\",\"account\":\"Пополнение\",\"created\":\"01.12\",\"amount\":\"5000\",\"status\":\"Не оплачено\"}]}}");
                } else if (!path.endsWith("get/transactions")) {
                    return new MockResponse().setResponseCode(404);
                }
                // One incoming transfer with ID 5, which the list shows as №5, plus a pdf link
                // that the /files/ branch above serves.
                return new MockResponse().setBody("{\"success\":true,\"avatarURL\":\"" + url("/files/") + "\",\"result\":{\"transactions\":["
                        + "{\"ID\":\"5\",\"type\":\"in\",\"avatar\":\"a.png\",\"description\":\"Перевод от Мария\",\"created\":\"01.12.2026\",\"amount\":\"5000\",\"pdf\":\"" + url("/files/r5.pdf") + "\"}]}}");
            }
        });
        tabs = Robolectric.buildActivity(startTabs.class).setup().get();
    }

    /**
     * Taps the wallet item of the bottom navigation. With no PIN time stored, this leaves the PIN
     * entry visible.
     */
    private void selectWallet() {
        ((BottomNavigationView) tabs.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_wallet);
    }

    /** The wallet with the PIN checked a moment ago, then one of its three ways. */
    private void openWallet(int way) {
        // Writes the key that pinOrFingerprintOpensTheWallet removes to bring the gate back.
        context().getSharedPreferences("MY_PREFERENCESS", 0).edit().putString("timerPinCode2", "9999-01-01 00:00:00").commit();
        selectWallet();
        // Idling after the tab change lets the wallet's buttons exist before the click. Idling
        // after the click lets the chosen fragment appear before the test inspects it.
        idle();
        tabs.findViewById(way).performClick();
        idle();
    }

    /**
     * Runs every task queued on Robolectric's paused main looper, such as posted fragment
     * transactions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null while the PIN gate is still up, as the gate tests assert.
     */
    private Fragment shown() {
        return tabs.getSupportFragmentManager().findFragmentById(R.id.fr_place);
    }

    /**
     * Returns the first child fragment of the shown fragment that is of the given class, or null.
     * Callers call getView() on the result at once, so the page must already exist.
     */
    private Fragment page(Class<?> type) {
        for (Fragment f : shown().getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Returns the earliest matching request, so a repeated call yields the first one unless calls
     * is cleared in between. Null means no such request was sent, which the gate tests assert.
     */
    private RecordedRequest call(String path) {
        synchronized (calls) {
            for (RecordedRequest request : calls) {
                if (request.getPath().endsWith(path)) {
                    return request;
                }
            }
        }
        return null;
    }

    private static String field(RecordedRequest request, String name) {
        // After name="X" and its line end, the pattern lazily skips further header lines up to the
        // blank line and captures up to the next CR. For the part name="pin_code", CRLF, CRLF,
        // 1234, CRLF it gives 1234. A part with an empty value gives "", and a missing part gives
        // null.
        Matcher m = Pattern.compile("name=\"" + name + "\"\r\n(?:[^\r\n]*\r\n)*?\r\n([^\r]*)\r\n").matcher(request.getBody().clone().readUtf8());
        return m.find() ? m.group(1) : null;
    }

    private void enterPin(String pin) {
        ((EditText) tabs.findViewById(R.id.pinCode)).setText(pin);
        tabs.findViewById(R.id.pinEnter).performClick();
    }

    @Test
    public void pinOrFingerprintOpensTheWallet() throws Exception {
        selectWallet();
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.pinEntry).getVisibility());
        enterPin("1234");
        waitFor(() -> shown() instanceof pays_keys);
        assertEquals(View.GONE, tabs.findViewById(R.id.pinEntry).getVisibility());
        RecordedRequest pin = call("/api/v2/check/pin");
        assertEquals("1", field(pin, "ID"));
        assertEquals("u1", field(pin, "unique"));
        assertEquals("1234", field(pin, "pin_code"));

        // Without the stored time the gate comes back, so the second opening has to go through the
        // sensor.
        context().getSharedPreferences("MY_PREFERENCESS", 0).edit().remove("timerPinCode2").commit();
        // Clearing the list makes call("check/pin") below find the fingerprint's request rather
        // than the first one.
        calls.clear();
        FingerprintManager sensor = tabs.getSystemService(FingerprintManager.class);
        ((ShadowFingerprintManager) Shadow.extract(sensor)).setIsHardwareDetected(true);
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        tabs.openTab(R.id.navigation_wallet);
        // No fragment yet: the wallet waits for the sensor's result.
        assertNull(shown());
        ((ShadowFingerprintManager) Shadow.extract(sensor)).authenticationSucceeds();
        waitFor(() -> shown() instanceof pays_keys);
        // The fingerprint path sends the same PIN, 1234, that was typed in the first part.
        assertEquals("1234", field(call("check/pin"), "pin_code"));
    }

    @Test
    public void emptyOrRefusedPinKeepsTheGate() throws Exception {
        selectWallet();
        enterPin("");
        assertEquals("Введите PIN код", ((TextView) tabs.findViewById(R.id.errorText)).getText().toString());
        assertNull(call("check/pin"));
        enterPin("9999");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Неверный PIN код!", ShadowToast.getTextOfLatestToast());
        assertNull(shown());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.pinEntry).getVisibility());
    }

    @Test
    public void topUpOpensThePaymentPage() throws Exception {
        openWallet(R.id.walletTopUp);
        // Two rule lines from the sign-in data give two children.
        assertEquals(2, ((ViewGroup) tabs.findViewById(R.id.pravila)).getChildCount());
        ((EditText) tabs.findViewById(R.id.summAddBalance)).setText("5000");
        tabs.findViewById(R.id.clickAddBalanceGet).performClick();
        waitFor(() -> shown() instanceof webViwe);
        RecordedRequest payIn = call("/api/v2/pay/in");
        assertEquals("YOUR_API_TOKEN", field(payIn, "token"));
        assertEquals("u1", field(payIn, "unique"));
        assertEquals("1", field(payIn, "ID"));
        assertEquals("5000", field(payIn, "amount"));
        // The WebView fragment loads exactly the redirectURL that pay/in returned.
        assertEquals(url("/pay/page?id=3").toString(), shadowOf((WebView) shown().getView()).getLastLoadedUrl());
    }

    @Test
    public void topUpKeepsToItsLimits() throws Exception {
        openWallet(R.id.walletTopUp);
        EditText amount = tabs.findViewById(R.id.summAddBalance);
        // Each case pairs an amount with its expected toast. Amounts of 999 and 486001 fall just
        // outside the limits, and the empty amount gets its own message. The upper bound 486000 is
        // accepted, with null meaning no toast.
        String[][] cases = {{"999", "Сумма пополнения не меньше 1000 тг!"}, {"486001", "Сумма пополнения должен быть не больше 486 000 тг!"},
                {"", "Сумма пополнения не меньше 1000 тг"}, {"486000", null}};
        for (String[] c : cases) {
            // Resetting before each case makes a null result mean that this case alone showed no
            // toast.
            ShadowToast.reset();
            amount.setText(c[0]);
            tabs.findViewById(R.id.clickAddBalanceGet).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        waitFor(() -> call("pay/in") != null);
        // Only the accepted amount reaches the server, and only once.
        assertEquals(1, calls.stream().filter(r -> r.getPath().endsWith("pay/in")).count());
        assertEquals("486000", field(call("pay/in"), "amount"));
    }

    @Test
    public void topUpThatCannotReachTheServerSaysSoAndFreesTheScreen() throws Exception {
        // The server drops the connection after reading the request, so the app takes its failure
        // path.
        replies.put("pay/in", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        openWallet(R.id.walletTopUp);
        ((EditText) tabs.findViewById(R.id.summAddBalance)).setText("5000");
        tabs.findViewById(R.id.clickAddBalanceGet).performClick();
        waitFor(() -> "Не удалось получить ссылку".equals(ShadowToast.getTextOfLatestToast()));
        // The progress overlay is hidden again after the failure.
        assertEquals(View.GONE, tabs.findViewById(R.id.payFrProgresBack).getVisibility());
    }

    @Test
    public void paymentsHubShowsMineAllHistoryAndSearch() throws Exception {
        openWallet(R.id.walletPays);
        ListView categories = tabs.findViewById(R.id.listCategory);
        // Two categories come from CATALOGUE, and get/pays carries the user's ID as id.
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 2);
        assertEquals("1", field(call("get/pays"), "id"));
        ViewPager pager = tabs.findViewById(R.id.viepage);
        assertEquals("Мои платежи", pager.getAdapter().getPageTitle(0));
        assertEquals(1, ((ListView) page(myPays.class).getView()).getCount());
        // Page 2 is the payment history. Idling lets the pager attach it before page() looks for
        // it.
        pager.setCurrentItem(2);
        idle();
        ListView payments = (ListView) page(trazaction.class).getView();
        waitFor(() -> payments.getCount() == 1);
        assertEquals("1", field(call("get/payments"), "customerID"));

        SearchView search = (SearchView) ((Toolbar) tabs.findViewById(R.id.toolbar)).getMenu().findItem(R.id.actionSearch).getActionView();
        ListView found = tabs.findViewById(R.id.serachServidesed);
        // The search ignores case: "ГАЗ" finds the single service "Газ и связь", hides the pager
        // and shows the results list.
        search.setQuery("ГАЗ", false);
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(1, found.getAdapter().getCount());
        // The one-letter query "г" brings the pager back and hides the results, even though "Газ и
        // связь" contains that letter.
        search.setQuery("г", false);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, found.getVisibility());
    }

    @Test
    public void categoriesOpenWithoutAUserIdAndShowARefusal() throws Exception {
        // Signs in again with no ID, and the server answers get/pays with 500 and a message.
        signIn("{\"unique\":\"u1\"}");
        replies.put("get/pays", new MockResponse().setResponseCode(500).setBody("{\"message\":\"Сервис недоступен\"}"));
        openWallet(R.id.walletPays);
        waitFor(() -> "Сервис недоступен".equals(ShadowToast.getTextOfLatestToast()));
        // The request still goes out, with an empty id part.
        assertEquals("", field(call("get/pays"), "id"));
    }

    @Test
    public void paymentHistoryShowsARowWhoseAmountIsNoNumber() throws Exception {
        // The amount "—" is not a number, yet the row must still be drawn with its account.
        replies.put("get/payments", new MockResponse().setBody("{\"success\":true,\"result\":{\"payments\":[{\"logo\":\"/logos/t.png\",\"account\":\"Пополнение\",\"created\":\"01.12\",\"amount\":\"—\",\"status\":\"Не оплачено\"}]}}"));
        openWallet(R.id.walletPays);
        ((ViewPager) tabs.findViewById(R.id.viepage)).setCurrentItem(2);
        idle();
        ListView payments = (ListView) page(trazaction.class).getView();
        waitFor(() -> payments.getChildCount() == 1);
        assertEquals("Пополнение", ((TextView) payments.getChildAt(0).findViewById(R.id.namePaysed)).getText().toString());
    }

    @Test
    public void formRowsShowTheirOwnFieldWhenRecycledOrMadeAgain() {
        ArrayList<InpService> fields = new ArrayList<>();
        fields.add(new InpService("period", false, null, "select", "Период", null, null, null, null, null));
        fields.add(new InpService("account", false, "1234-5678", "number", "Номер договора", "****-****", null, null, null, null));
        InpInServiceAdapter form = new InpInServiceAdapter(tabs, fields);
        ListView parent = new ListView(tabs);
        // Row 0 (a select) is passed as the recycled view for row 1 (a number field). The adapter
        // must switch the row over: its own title, and the text input visible.
        View row = form.getView(1, form.getView(0, null, parent), parent);
        assertEquals("Номер договора", ((TextView) row.findViewById(R.id.titled)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.addInp).getVisibility());
        // A freshly made row for position 1 shows the field's preset value.
        assertEquals("1234-5678", ((EditText) form.getView(1, null, parent).findViewById(R.id.addInp)).getText().toString());
    }

    @Test
    public void serviceFormShowsItsRowsAndTakesAScanIntoTheRightRow() throws Exception {
        openWallet(R.id.walletPays);
        ListView categories = tabs.findViewById(R.id.listCategory);
        waitFor(() -> categories.getChildCount() == 2);
        // Opening the first category shows its title. Its service list reuses the listServices id,
        // which then holds the service's form rows.
        categories.getChildAt(0).findViewById(R.id.clicked).performClick();
        idle();
        assertEquals("Связь", ((TextView) shown().getView().findViewById(R.id.titleServices)).getText().toString());
        ((ListView) shown().getView().findViewById(R.id.listServices)).getChildAt(0).performClick();
        idle();
        ListView form = shown().getView().findViewById(R.id.listServices);
        View select = form.getChildAt(0);
        View phone = form.getChildAt(1);
        assertEquals(View.VISIBLE, select.findViewById(R.id.addInpSelect).getVisibility());
        assertEquals(View.GONE, select.findViewById(R.id.addInp).getVisibility());
        assertEquals(View.GONE, select.findViewById(R.id.buttonQr).getVisibility());
        EditText number = phone.findViewById(R.id.addInp);
        number.setText("7011234567");
        // Ten typed digits fill the mask: 7011234567 becomes +7 (701) 123-45-67.
        assertEquals("+7 (701) 123-45-67", number.getText().toString());
        assertEquals(InputType.TYPE_CLASS_PHONE, number.getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) form.getChildAt(2).findViewById(R.id.addInp)).getInputType());

        // The QR button of the phone row starts the scanner for a result, with the row's position
        // "1" as index.
        phone.findViewById(R.id.buttonQr).performClick();
        Intent scan = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals("1", scan.getStringExtra("index"));
        // The scanner is built from that same intent. It asks a camera activity for a picture,
        // gets a QR bitmap back under "data" and then finishes.
        barcodeScanner scanner = Robolectric.buildActivity(barcodeScanner.class, scan).setup().get();
        Intent camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", qr("7479990011")));
        assertTrue(scanner.isFinishing());
        // The scanner's result is handed back to the wallet, which must write the decoded number
        // into row 1 through its mask.
        shadowOf(tabs).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("+7 (747) 999-00-11", number.getText().toString());
    }

    private static Bitmap qr(String text) throws Exception {
        // Encodes the text into a 200 by 200 QR module matrix.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels go row by row: i = 201 is x = 1, y = 1. Set modules become opaque black, the
            // rest opaque white.
            pixels[i] = matrix.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        }
        return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void transferHistoryOpensAndSharesTheReceipt() throws Exception {
        openWallet(R.id.walletTransfers);
        ListView list = tabs.findViewById(R.id.listingsHistoryContacts);
        waitFor(() -> list.getChildCount() == 1);
        // The history request carries the user's unique and ID, the latter as customerID.
        assertEquals("u1", field(call("get/transactions"), "unique"));
        assertEquals("1", field(call("get/transactions"), "customerID"));
        assertEquals("№5", ((TextView) list.getChildAt(0).findViewById(R.id.txtSumm)).getText().toString());
        // Clicking the row opens the receipt dialog with the transfer's description.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog receipt = ShadowDialog.getLatestDialog();
        assertEquals("Перевод от Мария", ((TextView) receipt.findViewById(R.id.titleKvit)).getText().toString());

        // The pdf button hands the receipt URL to a viewer through ACTION_VIEW.
        receipt.findViewById(R.id.pdfButton).performClick();
        Intent view = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url("/files/r5.pdf").toString(), view.getDataString());

        // With storage permissions granted, sharing downloads the receipt from the /files/ branch
        // before starting a chooser, so the test waits for it.
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        receipt.findViewById(R.id.shareButton).performClick();
        // A one-element array lets the lambda store the intent it finds.
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = shadowOf(tabs).getNextStartedActivity()) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(file);
        // The stream points to a local file holding exactly the served body.
        assertEquals("%PDF-1.4 receipt", new String(Files.readAllBytes(new File(file.getPath()).toPath()), "UTF-8"));
    }

    @Test
    public void transferHistoryComesBackOnceAndOpensAnEntryWithoutPdfOrNumber() throws Exception {
        replies.put("get/transactions", new MockResponse().setBody("{\"success\":true,\"avatarURL\":\"" + url("/files/") + "\",\"result\":{\"transactions\":["
                + "{\"ID\":\"6\",\"type\":\"out\",\"avatar\":\"b.png\",\"description\":\"Перевод для Иван\",\"created\":\"02.12.2026\",\"amount\":\"—\"}]}}"));
        openWallet(R.id.walletTransfers);
        ListView list = tabs.findViewById(R.id.listingsHistoryContacts);
        waitFor(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog receipt = ShadowDialog.getLatestDialog();
        assertEquals("Перевод для Иван", ((TextView) receipt.findViewById(R.id.titleKvit)).getText().toString());
        receipt.findViewById(R.id.pdfButton).performClick();
        // Without a pdf link, the pdf button starts nothing.
        assertNull(shadowOf(tabs).getNextStartedActivity());
        receipt.dismiss();

        // Putting another fragment over the wallet on the back stack and popping it rebuilds the
        // wallet's view, which fetches the history again.
        tabs.getSupportFragmentManager().beginTransaction().replace(R.id.fr_place, new Fragment()).addToBackStack(null).commit();
        idle();
        tabs.getSupportFragmentManager().popBackStack();
        idle();
        ListView again = tabs.findViewById(R.id.listingsHistoryContacts);
        waitFor(() -> again.getChildCount() > 0);
        // After the refetch the list still holds one entry, not two.
        assertEquals(1, again.getAdapter().getCount());
    }
}
