/*
 * Robolectric tests drive the app's feed screens against a mock web server. The dispatcher set up
 * in playServer strips the /api/v2/ prefix from each request path, records the request body under
 * that call name in sent, and answers from replies or else with a 404. Each test seeds replies
 * through reply, acts on views, waits, and then reads the recorded multipart bodies back with
 * field. Helpers build the JSON of a feed page and its posts, open the feed tab or the lenta
 * fragment, and find rows, the top fragment or a row's VideoView. The tests cover listing, likes,
 * comments, posting photos and videos, paging and refresh errors, and replies that arrive after a
 * row is rebound or a screen is left.
 */
package kz.ralledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.VideoView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.ixmenia.sdk.activity.IxmeNiaActivity;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.ralledex.app.adapterForList.adapter.MyVideosAdapter;
import kz.ralledex.app.adapterForList.adapter.VideoPlayerRecyclerAdapter;
import kz.ralledex.app.adapterForList.adapter.VideoPlayerViewHolder;
import kz.ralledex.app.adapterForList.objected.MyModel;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class FeedTest extends AppTest {
    /**
     * Canned answers keyed by call name, meaning the path without /api/v2/; the dispatcher reads
     * this map from the server's thread, hence the concurrent map.
     */
    private final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    /**
     * Request bodies per call name in arrival order, so a test can count the calls made and
     * inspect any of them by index.
     */
    private final Map<String, List<String>> sent = new ConcurrentHashMap<>();

    @Before
    public void playServer() {
        // Signs in with ID 7 and unique u7, which later asserts expect back as the customerID and
        // unique form fields; the nickname shows up on comments the user adds.
        signIn("{\"ID\":\"7\",\"unique\":\"u7\",\"nickName\":\"Я\",\"defAva\":\"" + url("/files/") + "\",\"avatar\":\"me.png\"}");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the leading prefix is removed, so "/api/v2/get/tapes" becomes the key
                // "get/tapes" used by reply and sent.
                String call = request.getPath().replaceFirst("^/api/v2/", "");
                // readUtf8 drains the body buffer; every request is recorded before it is
                // answered, so a count in sent includes calls that got a 404 or an error.
                sent.computeIfAbsent(call, k -> new CopyOnWriteArrayList<>()).add(request.getBody().readUtf8());
                MockResponse reply = replies.get(call);
                // A call with no seeded reply gets a 404 with an empty JSON object rather than
                // hanging the client.
                return reply != null ? reply : new MockResponse().setResponseCode(404).setBody("{}");
            }
        });
    }

    /**
     * MockResponse defaults to status 200; a later reply for the same call replaces the earlier
     * one, which lets a test change an answer between steps.
     */
    private void reply(String call, String body) {
        replies.put(call, new MockResponse().setBody(body));
    }

    private List<String> sent(String call) {
        // Creates the list on first use, so a call never made reads as an empty list with size 0
        // instead of null.
        return sent.computeIfAbsent(call, k -> new CopyOnWriteArrayList<>());
    }

    /** A form field of a multipart body the app sent. */
    private static String field(String body, String name) {
        // Finds the part header holding name="x", skips the rest of that part's header lines up to
        // the blank line, then captures lazily up to the CRLF before the next boundary; for a part
        // whose headers end in a blank line followed by 1 and then the boundary, the result is
        // "1". A missing field yields null.
        Matcher m = Pattern.compile("name=\"" + name + "\"[^\\r\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private String page(String... items) {
        // The media, frame and avatar bases all point at the server's /files/, so a video post
        // with id 2 resolves to url("/files/m2.mp4"), as the playback asserts expect.
        String base = url("/files/").toString();
        // With no items the result array is empty, which is how tests model a page past the end.
        return "{\"success\":true,\"mediaURL\":\"" + base + "\",\"frameURL\":\"" + base + "\",\"avatarURL\":\"" + base
                + "\",\"defaultAvatar\":\"noava.png\",\"result\":[" + String.join(",", items) + "]}";
    }

    private static String tape(int id, String type, String title, String likes, String comments) {
        // The media file is m<id>.png for an image post and m<id>.mp4 for any other type.
        return "{\"id\":" + id + ",\"type\":\"" + type + "\",\"media\":\"m" + id + (type.equals("image") ? ".png" : ".mp4")
                + "\",\"frame\":\"f.png\",\"title\":\"" + title + "\",\"description\":\"d\",\"created\":\"12.12.2024 10:00\",\"name\":\"Аня\""
                + ",\"likesCount\":" + (likes.split("name", -1).length - 1) + ",\"commentsCount\":0,\"myLike\":false,\"likes\":" + likes
                + ",\"comments\":" + comments + "}";
    }

    private startTabs openFeed() throws Exception {
        // setup takes the activity through create, start and resume before the feed item of the
        // bottom navigation is selected.
        startTabs tabs = Robolectric.buildActivity(startTabs.class).setup().get();
        ((BottomNavigationView) tabs.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_feed);
        // A condition that holds at once, so the call only lets the work posted by the tab switch
        // run before the test reads the screen.
        waitFor(() -> true);
        return tabs;
    }

    private static View row(startTabs tabs, int position) throws Exception {
        RecyclerView list = tabs.findViewById(R.id.recycler_view);
        // The row's holder exists only once the list has loaded and laid out that position, so the
        // wait covers the network round trip.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Fragment top(startTabs tabs) {
        // Whatever fragment currently fills fr_place; tests check its class to tell which screen
        // navigation has reached.
        return tabs.getSupportFragmentManager().findFragmentById(R.id.fr_place);
    }

    @Test
    public void feedListsPostsLikesWhoLikedAndComments() throws Exception {
        // The first post has one liker and one comment, the second is a video with neither, so row
        // 0 has content on every field under test.
        reply("get/tapes", page(tape(1, "image", "Горы", "[{\"name\":\"Бек\"}]", "[{\"name\":\"Бек\",\"comment\":\"Красиво\"}]"),
                tape(2, "video", "Огни", "[]", "[]")));
        reply("tape/like", "{\"success\":true,\"result\":{\"myLike\":true,\"likesCount\":2}}");
        reply("tape/comment/add", "{\"success\":true,\"message\":\"OK\"}");
        startTabs tabs = openFeed();
        View first = row(tabs, 0);
        assertEquals("Горы", text(first, R.id.title));
        // The who-liked line joins a fixed prefix and the names from the post's likes.
        assertEquals("Понравилось: Бек", text(first, R.id.whatsLike));
        // The first load asks for page 1 and carries the signed-in ID and unique as form fields.
        assertEquals("1", field(sent("get/tapes").get(0), "page"));
        assertEquals("7", field(sent("get/tapes").get(0), "customerID"));
        assertEquals("u7", field(sent("get/tapes").get(0), "unique"));

        first.findViewById(R.id.hearth).performClick();
        // The count comes from the server's likesCount of 2, not from adding one to the local
        // count of 1.
        waitFor(() -> text(first, R.id.summLikes).equals("2"));
        assertEquals("1", field(sent("tape/like").get(0), "tapeID"));
        assertEquals("7", field(sent("tape/like").get(0), "customerID"));

        first.findViewById(R.id.whatsLike).performClick();
        // Tapping the who-liked line replaces the feed with WhatsLike, whose list shows the one
        // liker from the post.
        waitFor(() -> top(tabs) instanceof WhatsLike);
        RecyclerView likers = top(tabs).getView().findViewById(R.id.rvLikes);
        waitFor(() -> likers.getChildCount() == 1);
        assertEquals("Бек", text(likers.getChildAt(0), R.id.tvName));
        // Returns to the feed so the same row can be used to open the comments.
        tabs.getSupportFragmentManager().popBackStackImmediate();

        first.findViewById(R.id.LinkComments).performClick();
        waitFor(() -> top(tabs) instanceof comments_lents);
        View comments = top(tabs).getView();
        RecyclerView list = comments.findViewById(R.id.rvComents);
        EditText input = comments.findViewById(R.id.addComents);
        input.setText("Отлично");
        // The keyboard's send action submits the comment; the list then grows from the one
        // existing comment to two.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Коментарий добавлен", ShadowToast.getTextOfLatestToast());
        // The new comment is shown under the signed-in nickname rather than the post author's.
        assertEquals("Я", text(list.getChildAt(1), R.id.tvName));
        assertEquals("Отлично", field(sent("tape/comment/add").get(0), "comment"));
        assertEquals("1", field(sent("tape/comment/add").get(0), "tapeID"));
        // A successful add empties the input.
        assertTrue(input.getText().toString().isEmpty());
    }

    /** Answers the activity the fragment started with the given result; returns what it started. */
    private static IntentForResult answer(startTabs tabs, int requestCode, int resultCode, Intent data) {
        // getNextStartedActivityForResult removes the intent from the queue, so repeated calls
        // take started activities in order.
        IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
        // A wrong request code fails here, before the result is delivered.
        assertEquals(requestCode, started.requestCode);
        // Delivers the result back through the activity's onActivityResult, as the real system
        // would.
        shadowOf(tabs).receiveResult(started.intent, resultCode, data);
        return started;
    }

    private void publish(startTabs tabs, String title) throws Exception {
        ((EditText) tabs.findViewById(R.id.titleAddLents)).setText(title);
        ((EditText) tabs.findViewById(R.id.descAddLents)).setText("Описание");
        // Counting earlier posts first lets publish run more than once in a test and still check
        // only the post it sends.
        int posts = sent("tape/add").size();
        // Reseeds the feed so the reload after posting puts a post with the new title in row 0.
        reply("get/tapes", page(tape(9, "image", title, "[]", "[]"), tape(1, "image", "Горы", "[]", "[]")));
        tabs.findViewById(R.id.addLrntsBtn).performClick();
        // Waits both for the post to reach the server and for the reloaded list to show it.
        waitFor(() -> sent("tape/add").size() > posts && text(row(tabs, 0), R.id.title).equals(title));
        String post = sent("tape/add").get(posts);
        assertEquals(title, field(post, "title"));
        assertEquals("Описание", field(post, "description"));
        assertEquals("7", field(post, "customerID"));
    }

    @Test
    public void newPostsWithAPhotoThroughTheEditorAndAVideoThroughTheTrimmer() throws Exception {
        reply("get/tapes", page(tape(1, "image", "Горы", "[]", "[]")));
        reply("tape/add", "{\"success\":true}");
        startTabs tabs = openFeed();
        row(tabs, 0);
        // The add item of the options menu reveals the chooser of post types.
        shadowOf(tabs).clickMenuItem(R.id.addLents);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.showSelectType).getVisibility());
        tabs.findViewById(R.id.selectedImage).performClick();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 8x8 PNG is registered for the picked URI so the app can read and decode it.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(context().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Request 101 is the image picker; its result starts the editor with the picked URI.
        answer(tabs, 101, Activity.RESULT_OK, new Intent().setData(picked));
        // peek leaves the editor's intent queued so answer can take it later and check its request
        // code.
        IntentForResult edit = shadowOf(tabs).peekNextStartedActivityForResult();
        assertEquals(picked, edit.intent.getData());
        // Runs the editor activity itself with the intent the app built for it.
        IxmeNiaActivity editor = Robolectric.buildActivity(IxmeNiaActivity.class, edit.intent).setup().get();
        waitFor(() -> editor.findViewById(com.ixmenia.sdk.R.id.ds_photo_editor_btn_orientation) != null);
        editor.findViewById(com.ixmenia.sdk.R.id.ds_photo_editor_top_bar_right).performClick();
        // The editor's own result code and intent are handed back under request 200.
        answer(tabs, 200, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        publish(tabs, "Новое фото");
        // The first post's file part was sent with the PNG content type.
        assertTrue(sent("tape/add").get(0).contains("Content-Type: image/png"));

        // Storage permissions are granted before the video path, which reads and copies the picked
        // file.
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(tabs).clickMenuItem(R.id.addLents);
        tabs.findViewById(R.id.selectedVideo).performClick();
        Uri video = Uri.parse("content://media/external/video/media/9");
        shadowOf(context().getContentResolver()).registerInputStream(video, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // Request 22 is the video picker; the app then starts trim_vidos with a file path.
        answer(tabs, 22, Activity.RESULT_OK, new Intent().setData(video));
        IntentForResult trim = shadowOf(tabs).peekNextStartedActivityForResult();
        assertEquals(trim_vidos.class.getName(), trim.intent.getComponent().getClassName());
        File source = new File(trim.intent.getStringExtra("EXTRA_VIDEO_PATH"));
        // The copied source holds exactly the 3 bytes registered for the picked URI.
        assertEquals(3, source.length());
        File trimmed = new File(context().getCacheDir(), "trimmed.mp4");
        // Stands in for the trimmer's output: a 2-byte file returned under request 42.
        Files.write(trimmed.toPath(), new byte[]{1, 2});
        answer(tabs, 42, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(trimmed)));
        publish(tabs, "Новое видео");
        // The second post carries the trimmed file's name and the MP4 content type.
        assertTrue(sent("tape/add").get(1).contains("filename=\"trimmed.mp4\"\r\nContent-Type: video/mp4"));
    }

    /**
     * Depth-first search over the view tree, returning the first VideoView in pre-order or null
     * when there is none.
     */
    private static VideoView videoIn(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        // The instanceof check in the loop condition makes a plain view skip the loop and fall
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            VideoView found = videoIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void lentaListsLikesAndPostsToo() throws Exception {
        reply("get/tapes", page(tape(1, "image", "Горы", "[{\"name\":\"Бек\"}]", "[]"), tape(2, "video", "Огни", "[]", "[]")));
        reply("tape/like", "{\"success\":true,\"result\":{\"myLike\":true,\"likesCount\":2}}");
        reply("tape/add", "{\"success\":true}");
        startTabs tabs = Robolectric.buildActivity(startTabs.class).setup().get();
        // commitNow attaches lenta synchronously, so rv_home exists when the next line looks it
        // up.
        tabs.getSupportFragmentManager().beginTransaction().replace(R.id.fr_place, new lenta()).commitNow();
        RecyclerView list = tabs.findViewById(R.id.rv_home);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View image = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("7", field(sent("get/tapes").get(0), "customerID"));
        // lenta prefixes the author's name with @.
        assertEquals("@Аня", text(image, R.id.userName));
        assertEquals("Понравилось: Бек", text(image, R.id.whatsLike));
        // Image rows hide the playback icon, which video rows show.
        assertEquals(View.GONE, image.findViewById(R.id.img_playback).getVisibility());
        image.findViewById(R.id.hearth).performClick();
        waitFor(() -> text(image, R.id.summLikes).equals("2"));
        assertEquals("1", field(sent("tape/like").get(0), "tapeID"));
        assertEquals("7", field(sent("tape/like").get(0), "customerID"));

        // Scrolling by one row's height brings the video row into view, and the wait holds until
        // its VideoView plays.
        list.scrollBy(0, image.getHeight());
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null && videoIn(list.findViewHolderForAdapterPosition(1).itemView).isPlaying());
        View video = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, video.findViewById(R.id.img_playback).getVisibility());
        assertEquals(url("/files/m2.mp4").toString(), shadowOf(videoIn(video)).getVideoPath());

        File photo = new File(context().getFilesDir(), "photo.png");
        Files.write(photo.toPath(), new byte[]{1});
        // Calls onActivityResult directly with request 200, the code used for an edited photo,
        // handing it a real file.
        tabs.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((EditText) tabs.findViewById(R.id.titleAddLents)).setText("Фото");
        // An Enter key-down in the description posts; the wait then expects one post and a second
        // feed load.
        tabs.findViewById(R.id.descAddLents).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> sent("tape/add").size() == 1 && sent("get/tapes").size() == 2);
        assertEquals("Фото", field(sent("tape/add").get(0), "title"));
        assertEquals("7", field(sent("tape/add").get(0), "customerID"));
    }

    @Test
    public void videoRowsPlayAndImageRowsOpenFullScreen() throws Exception {
        reply("get/tapes", page(tape(2, "video", "Огни", "[]", "[]"), tape(1, "image", "Горы", "[]", "[]")));
        startTabs tabs = openFeed();
        View video = row(tabs, 0);
        waitFor(() -> videoIn(video) != null);
        assertEquals(url("/files/m2.mp4").toString(), shadowOf(videoIn(video)).getVideoPath());
        // The video row shows its volume control while the player is in it.
        assertEquals(View.VISIBLE, video.findViewById(R.id.volume_control).getVisibility());
        ((RecyclerView) tabs.findViewById(R.id.recycler_view)).scrollToPosition(1);
        View image = row(tabs, 1);
        // Once the list moves to the image row, the player view is taken out of the video row.
        waitFor(() -> videoIn(video) == null);
        assertEquals(null, videoIn(image));
        image.findViewById(R.id.thumbnail).performClick();
        // Tapping an image thumbnail opens a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The list is dragged to its end and let go: its scroll state goes to dragging, then idle. */
    private static void scrollToEnd(RecyclerView list) {
        // An offset far beyond the content, so the list stops at its end.
        list.scrollBy(0, 100000);
        // setScrollState is private in RecyclerView, so reflection sets the dragging state.
        ReflectionHelpers.callInstanceMethod(list, "setScrollState", ReflectionHelpers.ClassParameter.from(int.class, RecyclerView.SCROLL_STATE_DRAGGING));
        // stopScroll puts the state back to idle, so scroll listeners see dragging followed by
        // idle.
        list.stopScroll();
    }

    private static void refresh(startTabs tabs) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // on it runs the app's refresh without a swipe gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tabs.findViewById(R.id.swipeRefreshLayoutId))).onRefresh();
    }

    @Test
    public void emptyPagesKeepTheListAndFailuresShowTheServersMessage() throws Exception {
        reply("get/tapes", page(tape(1, "image", "Горы", "[]", "[]")));
        startTabs tabs = openFeed();
        row(tabs, 0);
        RecyclerView list = tabs.findViewById(R.id.recycler_view);
        SwipeRefreshLayout swipe = tabs.findViewById(R.id.swipeRefreshLayoutId);
        // At the list's end each scroll event asks for the page after the last one loaded; one that came already is not added again.
        reply("get/tapes", page(tape(2, "image", "Реки", "[]", "[]")));
        scrollToEnd(list);
        // Three loads in all: page 1 at start, then page 2 asked twice, and the one item is added
        // only once.
        waitFor(() -> sent("get/tapes").size() == 3 && !swipe.isRefreshing());
        assertEquals("2", field(sent("get/tapes").get(1), "page"));
        assertEquals("2", field(sent("get/tapes").get(2), "page"));
        // An empty page is answered after page 3 is asked for, and the list keeps its 2 items.
        reply("get/tapes", page());
        scrollToEnd(list);
        waitFor(() -> sent("get/tapes").size() == 5 && !swipe.isRefreshing());
        assertEquals("3", field(sent("get/tapes").get(4), "page"));
        assertEquals(2, list.getAdapter().getItemCount());
        // A refresh answered with an empty page leaves the 2 items in place.
        refresh(tabs);
        waitFor(() -> sent("get/tapes").size() == 6 && !swipe.isRefreshing());
        assertEquals(2, list.getAdapter().getItemCount());
        // A 500 with a message body shows that message as a toast and stops the refresh indicator.
        replies.put("get/tapes", new MockResponse().setResponseCode(500).setBody("{\"message\":\"Ошибка сервера\"}"));
        refresh(tabs);
        waitFor(() -> "Ошибка сервера".equals(ShadowToast.getTextOfLatestToast()) && !swipe.isRefreshing());
        // A 200 with success false also shows the server's message.
        reply("get/tapes", "{\"success\":false,\"message\":\"Сессия истекла\"}");
        refresh(tabs);
        waitFor(() -> "Сессия истекла".equals(ShadowToast.getTextOfLatestToast()) && !swipe.isRefreshing());
        // Neither failure cleared the list.
        assertEquals(2, list.getAdapter().getItemCount());

        // The server refuses the post, so the app shows its own could-not-create toast.
        reply("tape/add", "{\"success\":false}");
        File photo = new File(context().getFilesDir(), "photo.png");
        Files.write(photo.toPath(), new byte[]{1});
        tabs.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        tabs.findViewById(R.id.addLrntsBtn).performClick();
        waitFor(() -> "Не удалось создать запись!".equals(ShadowToast.getTextOfLatestToast()));
        // A file that does not exist is caught before sending; the toast is checked without
        // waiting, and no second post reaches the server.
        tabs.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(context().getFilesDir(), "gone.png"))));
        tabs.findViewById(R.id.addLrntsBtn).performClick();
        assertEquals("Не удалось создать файл!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sent("tape/add").size());
    }

    @Test
    public void shortCommentIsNotSentAndARefusalIsShown() throws Exception {
        reply("get/tapes", page(tape(1, "image", "Горы", "[]", "[]")));
        reply("tape/comment/add", "{\"success\":false,\"message\":\"Запись не найдена\"}");
        startTabs tabs = openFeed();
        row(tabs, 0).findViewById(R.id.clickOpenComments).performClick();
        waitFor(() -> top(tabs) instanceof comments_lents);
        // The bottom navigation is hidden while the comments screen is open.
        assertEquals(View.GONE, tabs.findViewById(R.id.nav_view).getVisibility());
        EditText input = top(tabs).getView().findViewById(R.id.addComents);
        // Two characters are rejected locally and the toast shows at once, without a request;
        // three characters is the shortest length that is sent.
        input.setText("ab");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("Слишком короткий коментарий", ShadowToast.getTextOfLatestToast());
        input.setText("abc");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> "Запись не найдена".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, sent("tape/comment/add").size());
        // After a refusal the input keeps its text so the user can retry.
        assertEquals("abc", input.getText().toString());
    }

    private static startTabs openLenta() {
        startTabs tabs = Robolectric.buildActivity(startTabs.class).setup().get();
        tabs.getSupportFragmentManager().beginTransaction().replace(R.id.fr_place, new lenta()).commitNow();
        return tabs;
    }

    private static void pickPhoto(startTabs tabs) throws Exception {
        File photo = new File(context().getFilesDir(), "photo.png");
        Files.write(photo.toPath(), new byte[]{1});
        // A one-byte file returned under request 200, as an edited photo would be.
        tabs.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** Waits until the client has no call left and the answers it posted have run. */
    private static void settle(OkHttpClient client) throws Exception {
        // Counts both running and queued calls of the client's dispatcher, so nothing is still
        // pending on the network.
        waitFor(() -> client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0);
        // The second wait lets callbacks the finished calls posted to the main thread run.
        waitFor(() -> true);
    }

    @Test
    public void lentaPostsOnEnterOnceShowsNoRawReplyAndCopesWithoutAVideoFolder() throws Exception {
        reply("get/tapes", page(tape(1, "image", "Горы", "[]", "[]")));
        reply("tape/add", "{\"success\":true}");
        startTabs tabs = openLenta();
        RecyclerView list = tabs.findViewById(R.id.rv_home);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // Loading the first page shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());
        postsOnEnterOnceAndCopesWithoutAVideoFolder(tabs);
    }

    @Test
    public void feedTabPostsOnEnterOnceAndCopesWithoutAVideoFolder() throws Exception {
        reply("get/tapes", page(tape(1, "image", "Горы", "[]", "[]")));
        reply("tape/add", "{\"success\":true}");
        startTabs tabs = openFeed();
        row(tabs, 0);
        postsOnEnterOnceAndCopesWithoutAVideoFolder(tabs);
    }

    /** The feed screen shown in tabs posts a picked photo on Enter only, and records no video without its folder. */
    private void postsOnEnterOnceAndCopesWithoutAVideoFolder(startTabs tabs) throws Exception {
        pickPhoto(tabs);
        View description = tabs.findViewById(R.id.descAddLents);
        // A key down and up for A and then for Enter: only Enter should post, and only once
        // despite its two events.
        for (int key : new int[]{KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER}) {
            description.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            description.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // The reload after posting is the second feed load.
        waitFor(() -> sent("get/tapes").size() >= 2);
        assertEquals(1, sent("tape/add").size());

        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // The folder for the recording cannot be made: its name is taken by a link to nothing.
        Files.createSymbolicLink(new File(movies, "SMW_VIDEO").toPath(), new File(movies, "gone").toPath());
        tabs.findViewById(R.id.selectedCameraVideo).performClick();
        assertEquals("Не удалось создать файл!", ShadowToast.getTextOfLatestToast());
        // Nothing is started for the camera when the file cannot be made.
        assertNull(shadowOf(tabs).getNextStartedActivityForResult());
    }

    @Test
    public void withoutAStoredIdNoLikeCommentOrPostIsSent() throws Exception {
        // A sign-in without an ID, so no customerID is stored.
        signIn("{\"unique\":\"u7\",\"nickName\":\"Я\"}");
        reply("get/tapes", page(tape(1, "image", "Горы", "[]", "[]")));
        startTabs tabs = openFeed();
        View first = row(tabs, 0);
        first.findViewById(R.id.hearth).performClick();
        first.findViewById(R.id.clickOpenComments).performClick();
        waitFor(() -> top(tabs) instanceof comments_lents);
        EditText input = top(tabs).getView().findViewById(R.id.addComents);
        input.setText("abc");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The comment is refused locally with the unknown-error toast.
        assertEquals("Произошла неизвестная ошибка", ShadowToast.getTextOfLatestToast());
        tabs.getSupportFragmentManager().popBackStackImmediate();
        pickPhoto(tabs);
        tabs.findViewById(R.id.addLrntsBtn).performClick();
        assertEquals("Не удалось создать запись!", ShadowToast.getTextOfLatestToast());

        tabs.getSupportFragmentManager().beginTransaction().replace(R.id.fr_place, new lenta()).commitNow();
        pickPhoto(tabs);
        // lenta refuses the post on Enter as well.
        tabs.findViewById(R.id.descAddLents).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Не удалось создать запись!", ShadowToast.getTextOfLatestToast());
        // Lets any posted work run before checking that none of the three calls went out.
        waitFor(() -> true);
        assertTrue(sent("tape/like").isEmpty() && sent("tape/comment/add").isEmpty() && sent("tape/add").isEmpty());
    }

    @Test
    public void aRefusalThatComesAfterTheCommentsAreLeftIsDropped() throws Exception {
        reply("get/tapes", page(tape(1, "image", "Горы", "[]", "[]")));
        // A 400 with a message body as the answer to adding a comment.
        replies.put("tape/comment/add", new MockResponse().setResponseCode(400).setBody("{\"message\":\"Запись не найдена\"}"));
        startTabs tabs = openFeed();
        row(tabs, 0).findViewById(R.id.clickOpenComments).performClick();
        waitFor(() -> top(tabs) instanceof comments_lents);
        Fragment comments = top(tabs);
        EditText input = comments.getView().findViewById(R.id.addComents);
        input.setText("abc");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The comments screen is left before the answer arrives.
        tabs.getSupportFragmentManager().popBackStackImmediate();
        // Waits on the fragment's own client, read from its field, until the refused call ends and
        // its callbacks have run; the late answer must not break the run.
        settle(ReflectionHelpers.getField(comments, "client"));
        assertEquals(1, sent("tape/comment/add").size());
    }

    @Test
    public void aLikeStaysWithItsPostWhenRowsAreRebound() throws Exception {
        reply("get/tapes", page(tape(1, "image", "Горы", "[{\"name\":\"Бек\"}]", "[]"), tape(2, "video", "Огни", "[]", "[]")));
        reply("tape/like", "{\"success\":true,\"result\":{\"myLike\":true,\"likesCount\":2}}");
        startTabs tabs = openFeed();
        RecyclerView feed = tabs.findViewById(R.id.recycler_view);
        waitFor(() -> feed.getAdapter() != null);
        VideoPlayerRecyclerAdapter cards = (VideoPlayerRecyclerAdapter) feed.getAdapter();
        // A holder built by hand with view type 0, outside the list's layout, so the test controls
        // every bind.
        VideoPlayerViewHolder card = cards.createViewHolder(feed, 0);
        cards.onBindViewHolder(card, 0);
        card.itemView.findViewById(R.id.hearth).performClick();
        // Before the answer the card is reused for the video post, as a recycled row is.
        cards.onBindViewHolder(card, 1);
        // Waits for the like call started from the holder's client and for its callback.
        settle(ReflectionHelpers.getField(card, "client"));
        // Rebound to the video post, the card shows that post's count of 0; the reply's 2 does not
        // land on it.
        assertEquals("0", text(card.itemView, R.id.summLikes));
        int dialogs = ShadowDialog.getShownDialogs().size();
        card.itemView.findViewById(R.id.thumbnail).performClick();
        // The video post's thumbnail opens no dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        cards.onBindViewHolder(card, 0);
        // Bound to the first post again, the card shows the 2 stored with that post.
        assertEquals("2", text(card.itemView, R.id.summLikes));

        tabs.getSupportFragmentManager().beginTransaction().replace(R.id.fr_place, new lenta()).commitNow();
        RecyclerView list = tabs.findViewById(R.id.rv_home);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        first.findViewById(R.id.hearth).performClick();
        waitFor(() -> text(first, R.id.summLikes).equals("2"));
        // Rebinding every row must keep the liked count from the reply.
        list.getAdapter().notifyDataSetChanged();
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("2", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.summLikes));

        // A "text" row is bound like a card, without its card fields.
        List<MyModel> models = new ArrayList<>();
        // The model has a null first argument, the type "text" and JSON holding only an id.
        models.add(new MyModel(null, "text", new JSONObject("{\"id\":3}")));
        list.setAdapter(new MyVideosAdapter(models, Picasso.get(), tabs));
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The missing title is bound as an empty string.
        assertEquals("", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.titleLents));
    }
}
