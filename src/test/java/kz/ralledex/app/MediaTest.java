/*
 * Exercises attachments in the direct chat and the group chat, plus the message adapter built
 * directly on a plain Activity. A dispatcher answers the chat list with two rows, numbers every
 * upload so the name it returns is u<n>_ plus the file name, serves any file under /files/u, and
 * cuts /files/cut downloads mid-body. Tests reach a chat through openTabs and open. They drive
 * pickers by answering the intents the screen started for a result, and check the frames the app
 * sends over the socket. Upload numbering runs across a whole test, so expected names depend on
 * how many uploads came before.
 */
package kz.ralledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jaiselrahman.filepicker.model.MediaFile;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kz.ralledex.app.adapterForList.adapter.messageListForUserAdapter;
import kz.ralledex.app.adapterForList.objected.messageObject;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Media, contacts, location, forwarding and money in the chats, the server played by MockWebServer. */
public class MediaTest extends AppTest {
    /**
     * Two chat list rows: row 0 a direct chat with user 2, carrying userInfo, and row 1 group 1.
     */
    private static final String ROWS = "[{\"title\":\"Мария\",\"message\":\"Привет\",\"type\":\"message\",\"created\":\"09:20\",\"avatar\":\"a.png\",\"inOut\":\"in\","
            + "\"status\":0,\"groupID\":0,\"channelID\":0,\"unread\":1,\"userInfo\":{\"ID\":\"2\",\"phone\":\"77010000002\",\"name\":\"Мария\",\"avatar\":\"a.png\","
            + "\"colorBack\":\"#E91E63\",\"colorText\":\"#FFFFFF\"}},{\"title\":\"Друзья\",\"message\":\"Всем привет!\",\"type\":\"message\",\"created\":\"10:00\","
            + "\"avatar\":\"g.png\",\"inOut\":\"in\",\"status\":0,\"groupID\":1,\"channelID\":0,\"unread\":0}]";

    /**
     * Upload requests in arrival order, for tests that read the multipart form.
     */
    private final BlockingQueue<RecordedRequest> uploads = new LinkedBlockingQueue<>();
    /**
     * Canned upload answers, each used by one upload; when the queue is empty the upload succeeds.
     */
    private final BlockingQueue<MockResponse> uploadReplies = new LinkedBlockingQueue<>();
    /**
     * Counts uploads across the test; the n-th upload gets the name u<n>_ plus the original file
     * name.
     */
    private final java.util.concurrent.atomic.AtomicInteger uploadCount = new java.util.concurrent.atomic.AtomicInteger();

    @Before
    public void playServer() {
        // Downloads must exist before any row saves into it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/ws")) {
                    return socketUpgrade();
                }
                // Matched by suffix, so the /api/v2/ prefix does not matter here.
                if (path.endsWith("get/messages/last")) {
                    return new MockResponse().setBody("{\"success\":true,\"avatarURL\":\"" + url("/files/") + "\",\"result\":" + ROWS + "}");
                }
                if (path.endsWith("/upload")) {
                    // Reads the filename from the multipart header on a clone of the body, so the
                    // recorded request can still be read in full later; the greedy (?s).* keeps
                    // the last filename in the body. The first upload of photo.jpg gives
                    // u1_photo.jpg.
                    String name = "u" + uploadCount.incrementAndGet() + "_" + request.getBody().clone().readUtf8().replaceAll("(?s).*filename=\"([^\"]+)\".*", "$1");
                    uploads.add(request);
                    MockResponse reply = uploadReplies.poll();
                    // A queued reply wins; otherwise success with mediaURL at /files/ and the
                    // numbered name.
                    return reply != null ? reply : new MockResponse().setBody("{\"success\":true,\"result\":{\"mediaURL\":\"" + url("/files/") + "\",\"fileName\":\"" + name + "\"}}");
                }
                // Every numbered upload name, and any other name starting with u, downloads as the
                // four bytes data.
                if (path.startsWith("/files/u")) {
                    return new MockResponse().setBody("data");
                }
                // A 100000-byte body sent in 1024-byte chunks with the socket dropped during the
                // body, so the client gets an incomplete download.
                if (path.startsWith("/files/cut")) {
                    return new MockResponse().setChunkedBody(new okio.Buffer().write(new byte[100000]), 1024).setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                }
                // Anything else, such as gone.mp4, gets 404.
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    private String sentMessage() throws Exception {
        // The data of the sendMessage frame as JSON text; org.json writes / as \/, which is why
        // expected URLs are written with escaped slashes.
        return sentFrame("sendMessage").getJSONObject("data").toString();
    }

    private String file(String name) {
        return url("/files/" + name).toString();
    }

    private startTabs openTabs(Intent intent) throws Exception {
        signIn("{\"ID\":\"1\",\"unique\":\"u1\"}");
        startTabs tabs = Robolectric.buildActivity(startTabs.class, intent).setup().get();
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        sentFrame("init");
        RecyclerView list = tabs.findViewById(R.id.my_recycler_view);
        // Both rows must be in the adapter and laid out before a row is pressed.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        return tabs;
    }

    /** Opens row 0 (Мария, tag "chat") or row 1 (the group, tag "groupChat"); its first page holds one message from the other side. */
    private RecyclerView open(startTabs tabs, int row) throws Exception {
        ChatTest.press(tabs.findViewById(R.id.my_recycler_view), row, 0);
        // Takes the page request and the status frame that opening sends.
        sentFrame("getMessage");
        sentFrame("sendStatus");
        // Page 0 holds one message: from user 2 in the direct chat, from user 3 in the group,
        // where message() gives groupID 1.
        socket.send("{\"cmd\":\"getMessage\",\"data\":[" + message(1, row == 0 ? 2 : 3, "message", "Привет") + "]}");
        RecyclerView list = tabs.findViewById(R.id.listMessage);
        waitFor(() -> list.getChildCount() == 1);
        return list;
    }

    private static String message(int id, int from, String type, String text) {
        // Direction follows the sender: from 1 it is out to user 2, otherwise in to user 1; only
        // sender 3 is in group 1. JSONObject.quote escapes the text, so JSON such as a contact
        // array can be the message body.
        return "{\"ID\":" + id + ",\"fromID\":" + from + ",\"toID\":" + (from == 1 ? 2 : 1) + ",\"groupID\":" + (from == 3 ? 1 : 0) + ",\"type\":\"" + type
                + "\",\"message\":" + JSONObject.quote(text) + ",\"created\":\"10:00\",\"status\":0,\"inOut\":\"" + (from == 1 ? "out" : "in")
                + "\",\"user\":{\"id\":" + from + ",\"name\":\"Имя\",\"avatar\":\"\"}}";
    }

    /** The server's echo of an own message; waits until the list shows it as its newest row. */
    private View echo(RecyclerView list, int id, String type, String text) throws Exception {
        socket.send("{\"cmd\":\"sendMessage\",\"data\":" + message(id, 1, type, text) + "}");
        // More than one item and more than one laid-out row means the echo joined the single
        // opening message.
        waitFor(() -> list.getAdapter().getItemCount() > 1 && list.getChildCount() > 1);
        // Position 0 is the newest row.
        return list.getLayoutManager().findViewByPosition(0);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // One event at (10,10) with down and event time now; idling lets work posted by the touch
        // run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File write(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        // Each written file holds four bytes.
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
        return file;
    }

    /** Answers the activity the screen started for a result, as that activity would. */
    private static ShadowActivity.IntentForResult answer(startTabs tabs, int resultCode, Intent data) {
        // Takes the next for-result start and delivers the result with that same intent, so the
        // screen's onActivityResult sees the request code it used.
        ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
        shadowOf(tabs).receiveResult(started.intent, resultCode, data);
        return started;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void voiceMessageIsRecordedUploadedSentAndPlayed() throws Exception {
        startTabs tabs = openTabs(new Intent());
        RecyclerView list = open(tabs, 0);
        View record = tabs.findViewById(R.id.record_button);
        // A hold without the permission only asks for it, and cancelling that hold stops nothing.
        shadowOf(tabs.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        touch(record, MotionEvent.ACTION_DOWN);
        touch(record, MotionEvent.ACTION_CANCEL);
        // Both statuses are read in one expression, left to right: the denied hold still reports
        // audio, the cancel reports online.
        assertEquals("audio online", sentFrame("sendStatus").getJSONObject("data").getString("status") + " " + sentFrame("sendStatus").getJSONObject("data").getString("status"));
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(record, MotionEvent.ACTION_DOWN);
        assertEquals("audio", sentFrame("sendStatus").getJSONObject("data").getString("status"));
        // 1.5 s of looper time makes the recording long enough to keep; the recorder test below
        // releases without this wait, which counts as too short.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Four bytes under the recording's file name; the form below carries this name.
        write("audiorecordtest.3gp");
        touch(record, MotionEvent.ACTION_UP);
        // Releasing after a long enough hold shows the preview player.
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.audioPlayerViwe).getVisibility());
        tabs.findViewById(R.id.buttonSendedAudio).performClick();

        // The dispatcher read only a clone, so the whole recorded body is read here.
        String form = uploads.poll(10, TimeUnit.SECONDS).getBody().readUtf8();
        // Each form field has its own Content-Length header; customerID is 1 and unique u1.
        assertTrue(form.contains("name=\"customerID\"\r\nContent-Length: 1\r\n\r\n1\r\n") && form.contains("name=\"unique\"\r\nContent-Length: 2\r\n\r\nu1\r\n"));
        assertTrue(form.contains("filename=\"audiorecordtest.3gp\"\r\nContent-Type: video/3gpp"));
        // The first upload of the test, so the name is u1_ plus the file name.
        String url = file("u1_audiorecordtest.3gp");
        assertEquals("{\"fromID\":\"1\",\"toID\":\"2\",\"message\":\"[AUDIO]" + url.replace("/", "\\/") + "[\\/AUDIO]\"}", sentMessage());
        assertEquals(View.GONE, tabs.findViewById(R.id.sendAudioProgress).getVisibility());

        // Registers 3000 ms of media for Downloads/u1_audiorecordtest.3gp, the name the echoed
        // row's file takes, so the shadow player can play it.
        String saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "u1_audiorecordtest.3gp").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved), new ShadowMediaPlayer.MediaInfo(3000, 0));
        dialogUser dialog = (dialogUser) tabs.getSupportFragmentManager().findFragmentByTag("chat");
        View row = echo(list, 2, "audio", url);
        // 3000 ms shows as 3 seconds once the row has the file.
        waitFor(() -> "3 cек".equals(((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.time)).getText().toString()));
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.buttonPlayPuse).performClick();
        // Play starts the adapter's shared player.
        assertTrue(dialog.adapterMess.mp.isPlaying());
        assertNotNull(row.findViewById(R.id.seekbar_audio));
    }

    @Test
    public void groupRecorderIsReleasedWhenARecordingIsCancelledOrTooShort() throws Exception {
        // Run for the group screen by row 1; the next test runs it for the direct chat by row 0.
        recorderIsReleasedWhenARecordingIsCancelledOrTooShort(1, "groupChat");
    }

    @Test
    public void chatRecorderIsReleasedWhenARecordingIsCancelledOrTooShort() throws Exception {
        recorderIsReleasedWhenARecordingIsCancelledOrTooShort(0, "chat");
    }

    private void recorderIsReleasedWhenARecordingIsCancelledOrTooShort(int row, String tag) throws Exception {
        startTabs tabs = openTabs(new Intent());
        open(tabs, row);
        Fragment screen = tabs.getSupportFragmentManager().findFragmentByTag(tag);
        View record = tabs.findViewById(R.id.record_button);
        shadowOf(tabs.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Without the permission a press and release come first, before any recorder exists.
        touch(record, MotionEvent.ACTION_DOWN);
        touch(record, MotionEvent.ACTION_UP);
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A release right after the press is too short and a cancel discards; both must leave the
        // recorder released.
        for (int end : new int[]{MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL}) {
            touch(record, MotionEvent.ACTION_DOWN);
            // Read by reflection right after the press, so the check holds the recorder that press
            // made even if the field changes when the hold ends.
            MediaRecorder recorder = ReflectionHelpers.getField(screen, "recorder");
            touch(record, end);
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        }
    }

    @Test
    public void audioRowsReleaseTheOldPlayerAndOutliveAStop() throws Exception {
        signIn("{\"ID\":\"1\",\"unique\":\"u1\"}");
        ArrayList<messageObject> messages = new ArrayList<>();
        // Two audio clips from user 2 in Downloads, each with 3000 ms of media, found by the URL's
        // last segment.
        for (String name : new String[]{"a.3gp", "b.3gp"}) {
            File clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
            Files.write(clip.toPath(), new byte[]{1});
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
            // IDs follow the list size: 0 and 1.
            messages.add(new messageObject(ChatTest.json(message(messages.size(), 2, "audio", "http://h/" + name))));
        }
        Activity host = Robolectric.setupActivity(Activity.class);
        messageListForUserAdapter adapter = new messageListForUserAdapter(host, messages);
        View[] play = new View[2];
        // Each row is bound in its own parent so both holders live at once.
        for (int i = 0; i < 2; i++) {
            RecyclerView parent = new RecyclerView(host);
            parent.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(host));
            messageListForUserAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            play[i] = holder.itemView.findViewById(R.id.buttonPlayPuse);
        }
        // Play, pause, then play the other row: the paused player must end up released.
        play[0].performClick();
        android.media.MediaPlayer paused = adapter.mp;
        play[0].performClick();
        play[1].performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
        // A released player refuses calls, as on a device; after a stop neither row touches it.
        shadowOf(adapter.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // After stopAudio, rows 1 and 0 are played in turn against a player that now fails on
        // wrong-state calls.
        adapter.stopAudio();
        play[1].performClick();
        play[0].performClick();
        // Row 0 played last, and the adapter's player is playing despite the stop.
        assertTrue(adapter.mp.isPlaying());
    }

    @Test
    public void mediaRowsDownloadWholeFilesOnceAndOpenVideoThroughTheProvider() throws Exception {
        startTabs tabs = openTabs(new Intent());
        RecyclerView list = open(tabs, 0);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // As on a device, Downloads lies in external storage; FileProvider keeps its roots for the
        // process, and each test here has storage of its own.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // The URL starts with /files/u, so the download gets four bytes and is saved in Downloads
        // under its last segment.
        echo(list, 2, "media", file("uclip.mp4"));
        waitFor(() -> new File(downloads, "uclip.mp4").exists() && list.getLayoutManager().findViewByPosition(0).findViewById(R.id.progressLoadVideo).getVisibility() == View.GONE);
        // Opening the saved video goes through the content provider with read permission granted.
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.videoThombail).performClick();
        Intent video = shadowOf(tabs).getNextStartedActivity();
        assertEquals("content video/*", video.getData().getScheme() + " " + video.getType());
        assertTrue((video.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A failed download is not started again and again.
        ShadowToast.reset();
        // gone.mp4 answers 404.
        echo(list, 3, "media", file("gone.mp4"));
        waitFor(() -> "Ошибка скачивания".equals(toast()));
        // Counts requests now, then lets 500 ms of looper time and 500 ms of real time pass; a
        // retry would raise the count.
        int requests = server.getRequestCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(requests, server.getRequestCount());

        // A download cut short leaves nothing under the name the rows look for.
        ShadowToast.reset();
        // The cut.jpg reply drops mid-body; no file may stay under the final name.
        echo(list, 4, "image", file("cut.jpg"));
        waitFor(() -> "Ошибка скачивания".equals(toast()));
        assertFalse(new File(downloads, "cut.jpg").exists());
    }

    @Test
    public void groupSendsPickedPhotoAndTrimmedVideoAndOpensThePhoto() throws Exception {
        startTabs tabs = openTabs(new Intent());
        RecyclerView list = open(tabs, 1);
        // The camera button starts the picker, answered with request code 123 below.
        tabs.findViewById(R.id.cameraButton).performClick();
        File photo = write("photo.jpg"), clip = write("clip.mp4"), shortClip = write("short.mp4");
        ArrayList<MediaFile> picked = new ArrayList<>();
        picked.add(new MediaFile(photo.getPath(), MediaFile.TYPE_IMAGE, 0));
        // The 5000 ms clip goes to the trimmer; the 200 ms one is sent as it is.
        picked.add(new MediaFile(clip.getPath(), MediaFile.TYPE_VIDEO, 5000));
        picked.add(new MediaFile(shortClip.getPath(), MediaFile.TYPE_VIDEO, 200));
        ShadowActivity.IntentForResult picker = answer(tabs, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("MEDIA_FILES", picked));
        assertEquals(123, picker.requestCode);
        // Photo and short clip upload in either order, numbered u1 or u2; sorting the two frame
        // texts in a TreeSet fixes the order for the regex.
        String sentTwo = new java.util.TreeSet<>(java.util.Arrays.asList(sentMessage(), sentMessage())).toString().replace("\\/", "/");
        // The /files/ base without its trailing slash.
        String files = file("").replaceAll("/$", "");
        assertTrue(sentTwo, sentTwo.matches("\\[\\{\"fromID\":\"1\",\"groupID\":\"1\",\"message\":\"\\[IMG]" + files + "/u[12]_photo.jpg\\[/IMG]\"}, "
                + "\\{\"fromID\":\"1\",\"groupID\":\"1\",\"message\":\"\\[MEDIA]" + files + "/u[12]_short.mp4\\[/MEDIA]\"}]"));

        ShadowActivity.IntentForResult trim = shadowOf(tabs).getNextStartedActivityForResult();
        // The long clip's trimmer starts with code 43 and the clip's path.
        assertEquals(43, trim.requestCode);
        assertEquals(clip.getPath(), trim.intent.getStringExtra("EXTRA_VIDEO_PATH"));
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // 5,000,000 µs is 5 s, so the end bar's max is 5.
        format.setLong(MediaFormat.KEY_DURATION, 5_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), format, new byte[]{9, 8, 7});
        trim_vidos trimmer = Robolectric.buildActivity(trim_vidos.class, trim.intent).setup().get();
        SeekBar start = trimmer.findViewById(R.id.trimStart);
        assertEquals(5, ((SeekBar) trimmer.findViewById(R.id.trimEnd)).getMax());
        // Start set to 5 is held one second before the end: the range reads 0:04 to 0:05.
        start.setProgress(5);
        assertEquals("0:04 – 0:05", ((TextView) trimmer.findViewById(R.id.trimRange)).getText().toString());
        trimmer.findViewById(R.id.trimDone).performClick();
        // Done trims in the background; wait until the trimmer finishes.
        waitFor(trimmer::isFinishing);
        Intent trimmed = shadowOf(trimmer).getResultIntent();
        // The result points at a written, non-empty file.
        assertTrue(new File(trimmed.getData().getPath()).length() > 0);
        shadowOf(tabs).receiveResult(trim.intent, shadowOf(trimmer).getResultCode(), trimmed);
        String name = new File(trimmed.getData().getPath()).getName();
        // Third upload of the test: u3_ plus the trimmed file's name.
        assertEquals("{\"fromID\":\"1\",\"groupID\":\"1\",\"message\":\"[MEDIA]" + file("u3_" + name).replace("/", "\\/") + "[\\/MEDIA]\"}", sentMessage());
        waitFor(() -> tabs.findViewById(R.id.progressLoadImage).getVisibility() == View.GONE);

        echo(list, 2, "image", file("u1_photo.jpg"));
        waitFor(() -> list.getLayoutManager().findViewByPosition(0).findViewById(R.id.imagesMess).getVisibility() == View.VISIBLE);
        // Tapping an image row opens it in a dialog.
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.imagesMess).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sharedImageIsSentIntoTheGroupOpenedFromTheList() throws Exception {
        File photo = write("shared.png");
        // Starts as a share target: ACTION_SEND of a PNG file.
        startTabs tabs = openTabs(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        open(tabs, 1);
        // Opening the group sends the shared image; it is the first upload, so u1_.
        assertEquals("{\"fromID\":\"1\",\"groupID\":\"1\",\"message\":\"[IMG]" + file("u1_shared.png").replace("/", "\\/") + "[\\/IMG]\"}", sentMessage());
        // shareType is cleared once the share is sent.
        assertEquals(null, tabs.shareType);
        shadowOf(tabs).clickMenuItem(R.id.conMenu6);
        shadowOf(Looper.getMainLooper()).idle();
        tabs.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> tabs.findViewById(R.id.listMessage) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Leaving through conMenu6 and coming back must not upload the share again: the count
        // stays 1.
        assertEquals(1, uploadCount.get());
    }

    /** The phone's contacts as the contacts provider gives them. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The row fills the first two columns of the projection, name then phone;
            // MatrixCursor.addRow needs the projection to have exactly two columns.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{"Асель", "77015550011"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void groupSendsAPhoneContactPickedAfterThePermission() throws Exception {
        startTabs tabs = openTabs(new Intent());
        RecyclerView list = open(tabs, 1);
        // Registered after opening the chat, before the picker queries it.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(tabs.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        tabs.findViewById(R.id.SendContacts).performClick();
        ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
        // The contact picker is started with code 553 and built here from that intent.
        assertEquals(553, started.requestCode);
        selectContactsActivity picker = Robolectric.buildActivity(selectContactsActivity.class, started.intent).setup().get();
        // The picker asks for READ_CONTACTS on start.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PERMISSION_DENIED: a toast, no list.
        picker.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{-1});
        assertEquals("Нет доступа к контактам", toast());
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // 0 is PERMISSION_GRANTED: the list loads, each entry as name, newline, phone.
        picker.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{0});
        ListView contacts = picker.findViewById(R.id.contactsList);
        assertEquals("Асель\n77015550011", contacts.getAdapter().getItem(0));
        // One tap picks the contact and finishes the picker.
        contacts.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        shadowOf(tabs).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Contacts go as a JSON array inside [CONTACT] tags, escaped once more as text in the
        // frame.
        assertEquals("{\"fromID\":\"1\",\"groupID\":\"1\",\"message\":\"[CONTACT][{\\\"name\\\":\\\"Асель\\\",\\\"phone\\\":\\\"77015550011\\\"}][\\/CONTACT]\"}", sentMessage());
        View row = echo(list, 2, "contact", "[{\"name\":\"Асель\",\"phone\":\"77015550011\"}]");
        assertEquals("Асель 77015550011", ((TextView) row.findViewById(R.id.nameContacts)).getText() + " " + ((TextView) row.findViewById(R.id.phoneContacts)).getText());
    }

    @Test
    public void locationIsSentAfterConfirmationAndOpensTheMap() throws Exception {
        startTabs tabs = openTabs(new Intent());
        RecyclerView list = open(tabs, 0);
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = tabs.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Last known GPS fix at latitude 43.25, longitude 76.95.
        here.setLatitude(43.25);
        here.setLongitude(76.95);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        tabs.findViewById(R.id.gpsButton).performClick();
        // button1 is the dialog's positive button, confirming the send.
        ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The point is sent longitude first: 76.95,43.25.
        assertEquals("{\"fromID\":\"1\",\"toID\":\"2\",\"message\":\"[GEOPOINT]76.95,43.25[\\/GEOPOINT]\"}", sentMessage());
        View row = echo(list, 2, "geopoint", "76.95,43.25");
        row.findViewById(R.id.myPosisitionPreloader).performClick();
        // The map intent puts latitude first: geo:43.25,76.95.
        assertEquals("geo:43.25,76.95", shadowOf(tabs).getNextStartedActivity().getDataString());
    }

    /** Long-presses the row, picks "Переслать" and ticks Мария in the picker; returns the picker. */
    private selectContactsActivity forward(startTabs tabs, RecyclerView list) throws Exception {
        // Long press on row 0; the popup window's first child is the forward action.
        ChatTest.press(list, 0, ViewConfiguration.getLongPressTimeout() + 100);
        ((android.widget.LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
        // The forward picker is started with code 25 and lists one chat.
        assertEquals(25, started.requestCode);
        selectContactsActivity picker = Robolectric.buildActivity(selectContactsActivity.class, started.intent).setup().get();
        ListView chats = picker.findViewById(R.id.contactsList);
        waitFor(() -> chats.getAdapter() != null);
        assertEquals("1 Мария", chats.getAdapter().getCount() + " " + chats.getAdapter().getItem(0));
        // Done with nothing ticked shows a toast and keeps the picker open.
        picker.findViewById(R.id.contactsDone).performClick();
        assertEquals("Выберите хотя бы один контакт", toast());
        chats.setItemChecked(0, true);
        picker.findViewById(R.id.contactsDone).performClick();
        shadowOf(tabs).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    @Test
    public void forwardGoesOnceToEachPickedChatAndKeepsTheMessage() throws Exception {
        startTabs tabs = openTabs(new Intent());
        RecyclerView list = open(tabs, 0);
        dialogUser dialog = (dialogUser) tabs.getSupportFragmentManager().findFragmentByTag("chat");
        // The picker returns the ticked chat's id 2 as a JSON array.
        assertEquals("[\"2\"]", shadowOf(forward(tabs, list)).getResultIntent().getStringExtra("selectedID"));
        // Forwarding sends the text to user 2.
        assertEquals("{\"fromID\":\"1\",\"toID\":\"2\",\"message\":\"Привет\"}", sentMessage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After 300 ms no further sendMessage and no delete: forwarding keeps the original.
        assertFalse(frames.stream().anyMatch(f -> f.optString("cmd").matches("sendMessage|messageDelete")));
        assertEquals("Привет", dialog.messages.get(0).msg.getString("message"));

        tabs.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        // The group's row is forwarded to the same chat, so the frame again goes to user 2.
        forward(tabs, open(tabs, 1));
        assertEquals("{\"fromID\":\"1\",\"toID\":\"2\",\"message\":\"Привет\"}", sentMessage());
    }

    @Test
    public void moneyGoesAsAChatMessageToTheUserAndToTheGroup() throws Exception {
        startTabs tabs = openTabs(new Intent());
        RecyclerView list = open(tabs, 0);
        // conMenu1 opens the transfer screen, named after the chat.
        shadowOf(tabs).clickMenuItem(R.id.conMenu1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Мария", ((TextView) tabs.findViewById(R.id.moneyName)).getText().toString());
        tabs.findViewById(R.id.moneySend).performClick();
        // An empty sum is refused with a toast.
        assertEquals("Введите сумму перевода", toast());
        ((EditText) tabs.findViewById(R.id.moneySumm)).setText("1500");
        tabs.findViewById(R.id.moneySend).performClick();
        assertEquals("{\"fromID\":\"1\",\"toID\":\"2\",\"message\":\"[MONEY]1500[\\/MONEY]\"}", sentMessage());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView shown = tabs.findViewById(R.id.listMessage);
        View row = echo(shown, 2, "money", "1500");
        // An own money row reads as sent, with the amount and currency.
        assertEquals("Вы отправили 1500 тг", ((TextView) row.findViewById(R.id.message1)).getText().toString());

        tabs.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        // Frames from the direct chat are dropped so only group frames remain.
        frames.clear();
        open(tabs, 1);
        shadowOf(tabs).clickMenuItem(R.id.conMenu1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) tabs.findViewById(R.id.moneySumm)).setText("250.5");
        tabs.findViewById(R.id.moneySend).performClick();
        // A decimal sum goes unchanged; in the group the frame carries groupID.
        assertEquals("{\"fromID\":\"1\",\"groupID\":\"1\",\"message\":\"[MONEY]250.5[\\/MONEY]\"}", sentMessage());
    }

    @Test
    public void eachMediaTypeTakesItsOwnRowLayoutAndAFileRowOpensItsUrl() throws Exception {
        signIn("{\"ID\":\"1\",\"unique\":\"u1\"}");
        // Six kinds, each with a sample body; views names, per kind, a view only that kind's
        // layout has.
        String[][] kinds = {{"image", "u"}, {"media", "u"}, {"geopoint", "1,2"}, {"contact", "[{\"name\":\"A\",\"phone\":\"7\"}]"}, {"audio", "u"}, {"file", "http://h/doc.pdf"}};
        int[] views = {R.id.imagesMess, R.id.videoThombail, R.id.myPosisitionPreloader, R.id.nameContacts, R.id.buttonPlayPuse, R.id.nameFile};
        ArrayList<messageObject> messages = new ArrayList<>();
        // Senders 1 (out) then 2 (in): 12 messages, with i % 6 picking the kind.
        for (int from = 1; from <= 2; from++) {
            for (String[] kind : kinds) {
                messages.add(new messageObject(ChatTest.json(message(messages.size(), from, kind[0], kind[1]))));
            }
        }
        Activity host = Robolectric.setupActivity(Activity.class);
        messageListForUserAdapter adapter = new messageListForUserAdapter(host, messages);
        RecyclerView parent = new RecyclerView(host);
        parent.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(host));
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < messages.size(); i++) {
            types.append(adapter.getItemViewType(i)).append(' ');
            messageListForUserAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            assertNotNull(holder.itemView.findViewById(views[i % views.length]));
            // i = 5 is the own file row; its name is the URL's last segment, and tapping opens the
            // URL.
            if (i == 5) {
                assertEquals("doc.pdf", ((TextView) holder.itemView.findViewById(R.id.nameFile)).getText().toString());
                holder.itemView.findViewById(R.id.relativeLayout).performClick();
                assertEquals("http://h/doc.pdf", shadowOf(host).getNextStartedActivity().getDataString());
            }
        }
        // Own rows take types 34, 45 up to 85; each incoming row takes one less: 33, 44 up to 84.
        assertEquals("34 45 55 65 75 85 33 44 54 64 74 84 ", types.toString());
    }

    @Test
    public void failedUploadsAreShownAndTheSpinnerStops() throws Exception {
        startTabs tabs = openTabs(new Intent());
        open(tabs, 0);
        File photo = write("photo.jpg");
        ArrayList<MediaFile> picked = new ArrayList<>();
        picked.add(new MediaFile(photo.getPath(), MediaFile.TYPE_IMAGE, 0));
        View spinner = tabs.findViewById(R.id.progressLoadImage);
        // Expected toast starts: the server's refusal message, the generic text for a 500, and the
        // generic text followed by the exception for a failed connection.
        String[] shown = {"Нет места", "Не удалось загрузить файл!", "Не удалось загрузить файл!java.net.ConnectException"};
        uploadReplies.add(new MockResponse().setBody("{\"success\":false,\"message\":\"Нет места\"}"));
        // The queued replies serve the first two uploads.
        uploadReplies.add(new MockResponse().setResponseCode(500).setBody("oops"));
        for (String text : shown) {
            if (text.endsWith("Exception")) {
                System.setProperty("ralledex.domain", "http://127.0.0.1:1/api/v2/");
            }
            ShadowToast.reset();
            // The video picker button; the answer below supplies the photo.
            tabs.findViewById(R.id.openVideoChoiser).performClick();
            answer(tabs, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("MEDIA_FILES", picked));
            waitFor(() -> toast() != null && toast().startsWith(text) && spinner.getVisibility() == View.GONE);
        }
        // No failed upload leads to a sent message.
        assertFalse(frames.stream().anyMatch(f -> f.optString("cmd").equals("sendMessage")));
    }

    @Test
    public void cancelledPickersSendNothingInBothChats() throws Exception {
        startTabs tabs = openTabs(new Intent());
        // Row 0, the direct chat, then row 1, the group.
        for (int row = 0; row < 2; row++) {
            open(tabs, row);
            tabs.findViewById(R.id.cameraButton).performClick();
            answer(tabs, Activity.RESULT_CANCELED, null);
            Intent trim = new Intent(tabs, trim_vidos.class);
            // The trimmer is started directly with code 43 and the spinner set visible, so a
            // cancelled trim must hide it.
            tabs.startActivityForResult(trim, 43);
            tabs.findViewById(R.id.progressLoadImage).setVisibility(View.VISIBLE);
            answer(tabs, Activity.RESULT_CANCELED, null);
            tabs.findViewById(R.id.SendContacts).performClick();
            answer(tabs, Activity.RESULT_CANCELED, null);
            shadowOf(Looper.getMainLooper()).idle();
            // The spinner is hidden after the cancels.
            assertEquals(View.GONE, tabs.findViewById(R.id.progressLoadImage).getVisibility());
            Fragment screen = tabs.getSupportFragmentManager().findFragmentById(R.id.fr_place);
            // The cancels leave the chat screen in place.
            assertTrue(screen instanceof dialogUser || screen instanceof groupChat);
            tabs.getSupportFragmentManager().popBackStackImmediate();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No cancelled picker sent anything in either chat.
        assertFalse(frames.stream().anyMatch(f -> f.optString("cmd").equals("sendMessage")));
    }
}
