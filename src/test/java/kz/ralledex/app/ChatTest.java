package kz.ralledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

public class ChatTest extends AppTest {
    private static final String ROW_MARIA = "{\"title\":\"Мария\",\"message\":\"Встретимся завтра?\",\"type\":\"message\",\"created\":\"2026-01-10 09:20\","
            + "\"avatar\":\"a.png\",\"inOut\":\"in\",\"status\":0,\"groupID\":0,\"channelID\":0,\"updated\":\"2026-01-10 09:30\",\"unread\":1,"
            + "\"userInfo\":{\"ID\":\"2\",\"phone\":\"77010000002\",\"name\":\"Мария\",\"avatar\":\"a.png\"}}";
    private static final String ROW_GROUP = "{\"title\":\"Друзья\",\"message\":\"Всем привет!\",\"type\":\"message\",\"created\":\"2026-01-10 10:00\","
            + "\"avatar\":\"g.png\",\"inOut\":\"out\",\"status\":2,\"groupID\":1,\"channelID\":0,\"unread\":0}";

    private final List<String> listCalls = new CopyOnWriteArrayList<>();
    private final List<JSONObject> frames = new CopyOnWriteArrayList<>();
    private volatile WebSocket socket;

    @Before
    public void playServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/ws")) {
                    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                        @Override
                        public void onOpen(WebSocket webSocket, Response response) {
                            socket = webSocket;
                        }

                        @Override
                        public void onMessage(WebSocket webSocket, String text) {
                            frames.add(json(text));
                        }
                    });
                }
                if (request.getPath().endsWith("get/messages/last")) {
                    listCalls.add(request.getBody().readUtf8());
                    return new MockResponse().setBody("{\"success\":true,\"avatarURL\":\"" + server.url("/files/") + "\",\"result\":[" + ROW_MARIA + "," + ROW_GROUP + "]}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** The next frame the app sent with that command. */
    private JSONObject sent(String cmd) throws Exception {
        waitFor(() -> frames.stream().anyMatch(f -> f.optString("cmd").equals(cmd)));
        JSONObject frame = frames.stream().filter(f -> f.optString("cmd").equals(cmd)).findFirst().get();
        frames.remove(frame);
        return frame;
    }

    private startTabs openTabs() throws Exception {
        signIn("{\"ID\":\"1\",\"unique\":\"u1\"}");
        startTabs tabs = Robolectric.buildActivity(startTabs.class).setup().get();
        assertEquals("1", sent("init").getJSONObject("data").getString("userID"));
        RecyclerView list = tabs.findViewById(R.id.my_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        return tabs;
    }

    private static void press(RecyclerView list, int row, long holdMillis) {
        View child = list.getChildAt(row);
        long down = SystemClock.uptimeMillis();
        float x = child.getLeft() + 5, y = child.getTop() + 5;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chatListLoadsRefreshesSearchesAndOpensInfo() throws Exception {
        startTabs tabs = openTabs();
        assertEquals("unique=u1", listCalls.get(0));
        RecyclerView list = tabs.findViewById(R.id.my_recycler_view);
        assertEquals("Мария", ((TextView) list.getChildAt(0).findViewById(R.id.userName)).getText().toString());
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.menuButton)).getText().toString());

        socket.send("{\"cmd\":\"newMessage\",\"data\":{}}");
        waitFor(() -> listCalls.size() == 2);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(tabs.findViewById(R.id.swipeRefreshLayoutId), "mListener")).onRefresh();
        waitFor(() -> listCalls.size() == 3);

        SearchView search = (SearchView) ((Toolbar) tabs.findViewById(R.id.toolbarChat)).getMenu().findItem(R.id.actionSearch).getActionView();
        search.setQuery("Всем", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());

        press(list, 0, ViewConfiguration.getLongPressTimeout() + 100);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Мария", ((TextView) tabs.findViewById(R.id.UserName)).getText().toString());
        assertEquals("77010000002", ((TextView) tabs.findViewById(R.id.phoneNumber)).getText().toString());
    }
}
