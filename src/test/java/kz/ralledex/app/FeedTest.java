package kz.ralledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FeedTest extends AppTest {
    private final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    private final Map<String, List<String>> sent = new ConcurrentHashMap<>();

    @Before
    public void playServer() {
        signIn("{\"ID\":\"7\",\"unique\":\"u7\",\"nickName\":\"Я\",\"defAva\":\"" + server.url("/files/") + "\",\"avatar\":\"me.png\"}");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String call = request.getPath().replaceFirst("^/api/v2/", "");
                sent.computeIfAbsent(call, k -> new CopyOnWriteArrayList<>()).add(request.getBody().readUtf8());
                MockResponse reply = replies.get(call);
                return reply != null ? reply : new MockResponse().setResponseCode(404).setBody("{}");
            }
        });
    }

    private void reply(String call, String body) {
        replies.put(call, new MockResponse().setBody(body));
    }

    private List<String> sent(String call) {
        return sent.computeIfAbsent(call, k -> new CopyOnWriteArrayList<>());
    }

    /** A form field of a multipart body the app sent. */
    private static String field(String body, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\"[^\\r\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private String page(String... items) {
        String base = server.url("/files/").toString();
        return "{\"success\":true,\"mediaURL\":\"" + base + "\",\"frameURL\":\"" + base + "\",\"avatarURL\":\"" + base
                + "\",\"defaultAvatar\":\"noava.png\",\"result\":[" + String.join(",", items) + "]}";
    }

    private static String tape(int id, String type, String title, String likes, String comments) {
        return "{\"id\":" + id + ",\"type\":\"" + type + "\",\"media\":\"m" + id + (type.equals("image") ? ".png" : ".mp4")
                + "\",\"frame\":\"f.png\",\"title\":\"" + title + "\",\"description\":\"d\",\"created\":\"12.12.2024 10:00\",\"name\":\"Аня\""
                + ",\"likesCount\":" + (likes.split("name", -1).length - 1) + ",\"commentsCount\":0,\"myLike\":false,\"likes\":" + likes
                + ",\"comments\":" + comments + "}";
    }

    private startTabs openFeed() throws Exception {
        startTabs tabs = Robolectric.buildActivity(startTabs.class).setup().get();
        ((BottomNavigationView) tabs.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_feed);
        waitFor(() -> true);
        return tabs;
    }

    private static View row(startTabs tabs, int position) throws Exception {
        RecyclerView list = tabs.findViewById(R.id.recycler_view);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Fragment top(startTabs tabs) {
        return tabs.getSupportFragmentManager().findFragmentById(R.id.fr_place);
    }

    @Test
    public void feedListsPostsLikesWhoLikedAndComments() throws Exception {
        reply("get/tapes", page(tape(1, "image", "Горы", "[{\"name\":\"Бек\"}]", "[{\"name\":\"Бек\",\"comment\":\"Красиво\"}]"),
                tape(2, "video", "Огни", "[]", "[]")));
        reply("tape/like", "{\"success\":true,\"result\":{\"myLike\":true,\"likesCount\":2}}");
        reply("tape/comment/add", "{\"success\":true,\"message\":\"OK\"}");
        startTabs tabs = openFeed();
        View first = row(tabs, 0);
        assertEquals("Горы", text(first, R.id.title));
        assertEquals("Понравилось: Бек", text(first, R.id.whatsLike));
        assertEquals("1", field(sent("get/tapes").get(0), "page"));
        assertEquals("7", field(sent("get/tapes").get(0), "customerID"));
        assertEquals("u7", field(sent("get/tapes").get(0), "unique"));

        first.findViewById(R.id.hearth).performClick();
        waitFor(() -> text(first, R.id.summLikes).equals("2"));
        assertEquals("1", field(sent("tape/like").get(0), "tapeID"));
        assertEquals("7", field(sent("tape/like").get(0), "customerID"));

        first.findViewById(R.id.whatsLike).performClick();
        waitFor(() -> top(tabs) instanceof WhatsLike);
        RecyclerView likers = top(tabs).getView().findViewById(R.id.rvLikes);
        waitFor(() -> likers.getChildCount() == 1);
        assertEquals("Бек", text(likers.getChildAt(0), R.id.tvName));
        tabs.getSupportFragmentManager().popBackStackImmediate();

        first.findViewById(R.id.LinkComments).performClick();
        waitFor(() -> top(tabs) instanceof comments_lents);
        View comments = top(tabs).getView();
        RecyclerView list = comments.findViewById(R.id.rvComents);
        EditText input = comments.findViewById(R.id.addComents);
        input.setText("Отлично");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Коментарий добавлен", ShadowToast.getTextOfLatestToast());
        assertEquals("Я", text(list.getChildAt(1), R.id.tvName));
        assertEquals("Отлично", field(sent("tape/comment/add").get(0), "comment"));
        assertEquals("1", field(sent("tape/comment/add").get(0), "tapeID"));
        assertTrue(input.getText().toString().isEmpty());
    }
}
