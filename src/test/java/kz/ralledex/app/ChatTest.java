/*
 * Robolectric tests of the chat list and of the one-to-one chat. They run against a dispatcher
 * that upgrades /ws to the chat WebSocket, answers the last-messages request with two fixed rows,
 * and returns 404 for anything else. A test opens the tabs as user 1 and waits for the socket's
 * init frame and both list rows. It then drives the UI with touches, search queries and menu
 * clicks. Frames the app sends are read back through sentFrame, and the test plays the server by
 * sending frames on socket. The adapter tests bind rows straight into holders to check view types,
 * icons and how reused holders are reset.
 */
package kz.ralledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import kz.ralledex.app.adapterForList.adapter.ListMessageAdapter;
import kz.ralledex.app.adapterForList.adapter.adapterForSmiles;
import kz.ralledex.app.adapterForList.adapter.messageListForUserAdapter;
import kz.ralledex.app.adapterForList.objected.ModelChats;
import kz.ralledex.app.adapterForList.objected.messageObject;
import kz.ralledex.app.adapterForList.objected.smilesObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

public class ChatTest extends AppTest {
    /**
     * The one-to-one row: an incoming last message with one unread, groupID and channelID 0, and a
     * userInfo block with the peer's ID 2 and phone, which the info screen and the chat request
     * use.
     */
    private static final String ROW_MARIA = "{\"title\":\"Мария\",\"message\":\"Встретимся завтра?\",\"type\":\"message\",\"created\":\"2026-01-10 09:20\","
            + "\"avatar\":\"a.png\",\"inOut\":\"in\",\"status\":0,\"groupID\":0,\"channelID\":0,\"updated\":\"2026-01-10 09:30\",\"unread\":1,"
            + "\"userInfo\":{\"ID\":\"2\",\"phone\":\"77010000002\",\"name\":\"Мария\",\"avatar\":\"a.png\"}}";
    /**
     * The group row, groupID 1: its last message is outgoing with status 2, and nothing is unread.
     */
    private static final String ROW_GROUP = "{\"title\":\"Друзья\",\"message\":\"Всем привет!\",\"type\":\"message\",\"created\":\"2026-01-10 10:00\","
            + "\"avatar\":\"g.png\",\"inOut\":\"out\",\"status\":2,\"groupID\":1,\"channelID\":0,\"unread\":0}";

    /**
     * Bodies of each list request in arrival order. The dispatcher adds to it on the server's
     * thread while the test reads on its own, hence the copy-on-write list.
     */
    private final List<String> listCalls = new CopyOnWriteArrayList<>();

    @Before
    public void playServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/ws")) {
                    return socketUpgrade();
                }
                if (request.getPath().endsWith("get/messages/last")) {
                    listCalls.add(request.getBody().readUtf8());
                    // Every list request gets the same two rows; avatarURL is the prefix that a
                    // row's avatar file name is joined to.
                    return new MockResponse().setBody("{\"success\":true,\"avatarURL\":\"" + url("/files/") + "\",\"result\":[" + ROW_MARIA + "," + ROW_GROUP + "]}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    /**
     * Turns the checked JSONException into an unchecked one that carries the bad text, so it can
     * be called inline in expressions.
     */
    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * Signs in user 1, opens the tabs, and returns once the socket has sent init for that user and
     * both list rows are laid out.
     */
    private startTabs openTabs() throws Exception {
        signIn("{\"ID\":\"1\",\"unique\":\"u1\"}");
        startTabs tabs = Robolectric.buildActivity(startTabs.class).setup().get();
        assertEquals("1", sentFrame("init").getJSONObject("data").getString("userID"));
        RecyclerView list = tabs.findViewById(R.id.my_recycler_view);
        // Both the adapter count and the laid-out children are checked, because press finds a row
        // view by its child index.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        return tabs;
    }

    /**
     * Taps or holds a row by sending a down and then an up five pixels inside its top-left corner.
     * With holdMillis above the long-press timeout it is a long press; with 0 it is a click.
     */
    static void press(RecyclerView list, int row, long holdMillis) {
        View child = list.getChildAt(row);
        long down = SystemClock.uptimeMillis();
        float x = child.getLeft() + 5, y = child.getTop() + 5;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // idleFor moves the paused main looper's clock forward, so a long-press check posted by
        // the down event runs when it falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Leaving the chats tab and coming back replaces the list and its socket: a second init is
     * sent, and the first socket stops accepting sends.
     */
    @Test
    public void theListsSocketIsOneAtATimeAndMayCloseUnderAnotherTab() throws Exception {
        startTabs tabs = openTabs();
        okhttp3.WebSocket first = socket;
        com.google.android.material.bottomnavigation.BottomNavigationView tabBar = tabs.findViewById(R.id.nav_view);
        tabBar.setSelectedItemId(R.id.navigation_wallet);
        tabBar.setSelectedItemId(R.id.navigation_chats);
        assertEquals("1", sentFrame("init").getJSONObject("data").getString("userID"));
        // OkHttp's send returns false once a socket is closing or closed, so this waits until the
        // app has dropped the first socket.
        waitFor(() -> !first.send("{\"cmd\":\"ping\"}"));
        // The server closing the socket while another tab has replaced the list is no crash.
        tabBar.setSelectedItemId(R.id.navigation_wallet);
        // The server closes the current socket with the normal code 1000 while the wallet tab is
        // shown; the test passes if that close is then delivered without a crash.
        socket.close(1000, null);
        // The close arrives on OkHttp's threads, so it is given time before the main looper runs
        // its callbacks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chatListLoadsRefreshesSearchesAndOpensInfo() throws Exception {
        startTabs tabs = openTabs();
        // The first list request posts the stored user's unique as a form field.
        assertEquals("unique=u1", listCalls.get(0));
        RecyclerView list = tabs.findViewById(R.id.my_recycler_view);
        assertEquals("Мария", ((TextView) list.getChildAt(0).findViewById(R.id.userName)).getText().toString());
        // The menuButton view acts as the unread badge here and shows the row's unread count of 1.
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.menuButton)).getText().toString());

        // A newMessage frame from the server makes the list reload, which shows up as a second
        // list request.
        socket.send("{\"cmd\":\"newMessage\",\"data\":{}}");
        waitFor(() -> listCalls.size() == 2);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(tabs.findViewById(R.id.swipeRefreshLayoutId), "mListener")).onRefresh();
        waitFor(() -> listCalls.size() == 3);

        SearchView search = search(tabs);
        // The query matches part of a row's title ("Мар" keeps the one-to-one row) or of its last
        // message ("Всем" keeps the group), and an empty query brings both rows back.
        search.setQuery("Мар", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Мария", ((TextView) list.getChildAt(0).findViewById(R.id.userName)).getText().toString());
        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());
        search.setQuery("Всем", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());

        // The group, the only row shown, opens its own info; back on the whole list, the first row is Мария's.
        openInfo(list);
        // Opening a group's info asks the socket for its members, using the row's groupID 1.
        assertEquals("1", sentFrame("getGroupUsers").getJSONObject("data").getString("groupID"));
        assertTrue(tabs.getSupportFragmentManager().findFragmentByTag("groupInfo") instanceof userInfoChat);
        // After the pop, the list is looked up again and its rows are waited for, because press
        // works on the laid-out children.
        tabs.getSupportFragmentManager().popBackStackImmediate();
        RecyclerView shown = tabs.findViewById(R.id.my_recycler_view);
        waitFor(() -> shown.getChildCount() == 2);
        openInfo(shown);
        // A one-to-one row's info shows the name and phone from that row's userInfo.
        assertEquals("Мария", ((TextView) tabs.findViewById(R.id.UserName)).getText().toString());
        assertEquals("77010000002", ((TextView) tabs.findViewById(R.id.phoneNumber)).getText().toString());

        tabs.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        // Granted before opening a chat, as openDialog does too; the press with no hold is a click
        // that opens the filtered group's chat fragment.
        shadowOf(tabs.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        search(tabs).setQuery("Всем", false);
        shadowOf(Looper.getMainLooper()).idle();
        press(tabs.findViewById(R.id.my_recycler_view), 0, 0);
        assertTrue(tabs.getSupportFragmentManager().findFragmentByTag("groupChat") instanceof groupChat);
    }

    /**
     * The search box is the action view of the chat toolbar's search item.
     */
    private static SearchView search(startTabs tabs) {
        return (SearchView) ((Toolbar) tabs.findViewById(R.id.toolbarChat)).getMenu().findItem(R.id.actionSearch).getActionView();
    }

    /**
     * Long-presses the first row, then calls the popup's listener directly with its menu4 item,
     * the entry that opens the row's info.
     */
    private static void openInfo(RecyclerView list) {
        press(list, 0, ViewConfiguration.getLongPressTimeout() + 100);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu4));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a message between users 1 and 2. toID is the other user (3 - from), inOut is out when
     * user 1 sends, and created ends in the ID's last digit. For example, message(31, 1, "Привет",
     * 0) gives fromID 1, toID 2, inOut out and created 10:01.
     */
    private static String message(int id, int from, String text, int status) {
        return "{\"ID\":" + id + ",\"fromID\":" + from + ",\"toID\":" + (3 - from) + ",\"groupID\":0,\"type\":\"message\",\"message\":\"" + text
                + "\",\"created\":\"10:0" + id % 10 + "\",\"status\":" + status + ",\"inOut\":\"" + (from == 1 ? "out" : "in")
                + "\",\"user\":{\"id\":" + from + ",\"name\":\"" + (from == 1 ? "Айдар" : "Мария") + "\",\"avatar\":\"\"}}";
    }

    /** Opens the chat with Мария from the list; the server answers the first page with these messages. */
    private dialogUser openDialog(startTabs tabs, String... page) throws Exception {
        // Permissions are granted first so that opening the chat screen has what it needs.
        shadowOf(tabs.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A plain tap on the first row, the one-to-one chat, opens it.
        press(tabs.findViewById(R.id.my_recycler_view), 0, 0);
        JSONObject request = sentFrame("getMessage").getJSONObject("data");
        // The first page request is page 0 for the peer's ID 2, taken from the row's userInfo.
        assertEquals("{\"userID\":\"1\",\"user\":\"2\",\"page\":0}", request.toString());
        // Opening a chat also sends an online status.
        assertEquals("online", sentFrame("sendStatus").getJSONObject("data").getString("status"));
        dialogUser dialog = (dialogUser) tabs.getSupportFragmentManager().findFragmentByTag("chat");
        // The test answers as the server, with the given messages as the getMessage data array.
        socket.send("{\"cmd\":\"getMessage\",\"data\":[" + String.join(",", page) + "]}");
        // Waits until every message is stored and at least one row is drawn, so row lookups by
        // index work.
        waitFor(() -> dialog.messages.size() == page.length && dialog.listMessage.getChildCount() > 0);
        return dialog;
    }

    /**
     * Returns the resource the drawn row's read-mark icon was created from; the row is found by
     * child index, and index 0 is the newest message.
     */
    static int statusIcon(RecyclerView list, int row) {
        return shadowOf(((android.widget.ImageView) list.getChildAt(row).findViewById(R.id.statusedMessage)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void oneToOneChatPagesSendsAndShowsTypingAndReadMarks() throws Exception {
        startTabs tabs = openTabs();
        // Builds 25 messages with IDs 30 down to 6, from senders 1 and 2 in turn, all with status
        // 2.
        String[] page = new String[25];
        for (int i = 0; i < 25; i++) {
            page[i] = message(30 - i, 1 + i % 2, "m" + (30 - i), 2);
        }
        dialogUser dialog = openDialog(tabs, page);
        // Receiving the page is acknowledged with one messageStatus frame that lists all 25 IDs.
        assertEquals(25, sentFrame("messageStatus").getJSONObject("data").getJSONArray("IDs").length());

        // Scrolling to the last of the 25 rows asks for the next page, page 1.
        dialog.listMessage.scrollToPosition(24);
        assertEquals(1, sentFrame("getMessage").getJSONObject("data").getInt("page"));
        socket.send("{\"cmd\":\"getMessage\",\"data\":[" + message(5, 2, "m5", 2) + "]}");
        waitFor(() -> dialog.messages.size() == 26);
        // The older message is appended at the end, index 25, because index 0 holds the newest.
        assertEquals(5, dialog.messages.get(25).msg.getInt("ID"));
        // Each batch that arrives is acknowledged with a messageStatus frame listing only its own
        // IDs.
        assertEquals("[5]", sentFrame("messageStatus").getJSONObject("data").getJSONArray("IDs").toString());
        dialog.listMessage.scrollToPosition(0);

        dialog.messageInput.setText("Привет");
        // Typing in the input sends a print status before anything is sent.
        assertEquals("print", sentFrame("sendStatus").getJSONObject("data").getString("status"));
        tabs.findViewById(R.id.btn_send).performClick();
        // The sent frame carries the sender, the receiver and the text, with the IDs as strings.
        assertEquals("{\"fromID\":\"1\",\"toID\":\"2\",\"message\":\"Привет\"}", sentFrame("sendMessage").getJSONObject("data").toString());
        // The server echoes the sent message back with ID 31 and status 0. It is added at the top,
        // the input is cleared, and the newest row shows the status-0 icon.
        socket.send("{\"cmd\":\"sendMessage\",\"data\":" + message(31, 1, "Привет", 0) + "}");
        waitFor(() -> dialog.messages.size() == 27 && dialog.messageInput.getText().length() == 0);
        assertEquals("[31]", sentFrame("messageStatus").getJSONObject("data").getJSONArray("IDs").toString());
        waitFor(() -> statusIcon(dialog.listMessage, 0) == R.drawable.ic_message_status_0);

        socket.send("{\"cmd\":\"sendStatus\",\"data\":{\"fromID\":2,\"toID\":1,\"status\":\"print\"}}");
        // A print status from the peer becomes the toolbar's subtitle.
        waitFor(() -> "Печатает".equals(String.valueOf(dialog.toolbar.getSubtitle())));
        socket.send("{\"cmd\":\"messageStatus\",\"data\":{\"fromID\":2,\"toID\":1,\"IDs\":[31]}}");
        // The peer's messageStatus for ID 31 turns that row's icon into the status-2 icon.
        waitFor(() -> statusIcon(dialog.listMessage, 0) == R.drawable.ic_message_status_2);

        socket.send("{\"cmd\":\"newMessage\",\"data\":" + message(32, 2, "Как ты?", 0) + "}");
        waitFor(() -> dialog.messages.size() == 28);
        // An incoming newMessage goes to the top, index 0, and is acknowledged by its ID alone.
        assertEquals("Как ты?", dialog.messages.get(0).msg.getString("message"));
        assertEquals("[32]", sentFrame("messageStatus").getJSONObject("data").getJSONArray("IDs").toString());
    }

    /**
     * Clicks every entry with that title in the latest popup window, whose content is a
     * LinearLayout of TextViews; a title that is not there clicks nothing.
     */
    static void pickAction(String title) {
        android.widget.LinearLayout actions = (android.widget.LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (((TextView) actions.getChildAt(i)).getText().toString().equals(title)) {
                actions.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneToOneChatDeletesRepliesAndOpensEmojiWallpaperAndInfo() throws Exception {
        startTabs tabs = openTabs();
        // Two messages: ID 2 from user 1 is the newest and sits at index 0, then ID 1 from the
        // peer.
        dialogUser dialog = openDialog(tabs, message(2, 1, "Мой", 2), message(1, 2, "Привет", 2));
        long hold = ViewConfiguration.getLongPressTimeout() + 100;

        // Holding the user's own message and choosing delete shows the delete bar; confirming
        // sends messageDelete for ID 2 and replaces the text at once.
        press(dialog.listMessage, 0, hold);
        pickAction("Удалить");
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.deletedMessageButton).getVisibility());
        tabs.findViewById(R.id.deletedButtonMessage).performClick();
        assertEquals("[2]", sentFrame("messageDelete").getJSONObject("data").getJSONArray("messageIDs").toString());
        assertEquals("Сообщение удалено", dialog.messages.get(0).msg.getString("message"));
        // The server's messageDelete lists IDs 7 and 1; ID 1 is the peer's message at index 1, and
        // ID 7 matches no shown message.
        socket.send("{\"cmd\":\"messageDelete\",\"data\":{\"userID\":2,\"messageIDs\":[7,1]}}");
        waitFor(() -> dialog.messages.get(1).msg.getString("message").equals("Сообщение удалено"));

        // The emoji panel opens over the keyboard, which it asks for first.
        android.view.inputmethod.InputMethodManager keyboard = tabs.getSystemService(android.view.inputmethod.InputMethodManager.class);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        tabs.findViewById(R.id.smileClicked).performClick();
        assertTrue(shadowOf(keyboard).isSoftInputVisible() && dialog.messageInput.hasFocus());

        press(dialog.listMessage, 1, hold);
        pickAction("Ответить");
        // Replying to the peer's message, now deleted, fills the input with a quote of its current
        // text.
        assertEquals("Ответ на 'Сообщение удалено': ", dialog.messageInput.getText().toString());

        // Menu item conMenu6 opens the wallpaper choices, and wl5 sets the wp_5 drawable as the
        // chat's wallpaper.
        shadowOf(tabs).clickMenuItem(R.id.conMenu6);
        shadowOf(Looper.getMainLooper()).idle();
        tabs.findViewById(R.id.wl5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.wp_5, shadowOf(dialog.wallpaper.getDrawable()).getCreatedFromResId());

        // Tapping the toolbar opens the peer's info with their phone; after the pop, conMenu2
        // opens the info again, this time checked by the name.
        dialog.toolbar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("77010000002", ((TextView) tabs.findViewById(R.id.phoneNumber)).getText().toString());
        tabs.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(tabs).clickMenuItem(R.id.conMenu2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Мария", ((TextView) tabs.findViewById(R.id.UserName)).getText().toString());
    }

    /**
     * Creates and binds a holder for one position outside any shown list; the throwaway
     * RecyclerView parent lets the adapter inflate rows with proper layout params.
     */
    private static View bind(RecyclerView.Adapter adapter, int position) {
        RecyclerView parent = new RecyclerView(context());
        parent.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(context()));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private static int icon(View row, int id) {
        return shadowOf(((android.widget.ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void messageRowsTakeTheirLayoutFromSenderAndTypeAndShowTheReadMark() throws Exception {
        signIn("{\"ID\":\"1\",\"unique\":\"u1\"}");
        java.util.ArrayList<messageObject> messages = new java.util.ArrayList<>();
        // Six messages: own text with status 0, own text with status 2, the peer's text, own
        // image, the peer's media, and own money of 500.
        for (String m : new String[]{message(1, 1, "мой", 0), message(2, 1, "мой", 2), message(3, 2, "твой", 2),
                message(4, 1, "u", 0).replace("\"message\",", "\"image\","), message(5, 2, "u", 0).replace("\"message\",", "\"media\","),
                message(6, 1, "500", 0).replace("\"message\",", "\"money\",")}) {
            messages.add(new messageObject(json(m)));
        }
        messageListForUserAdapter adapter = new messageListForUserAdapter(Robolectric.setupActivity(android.app.Activity.class), messages);
        int[] types = new int[messages.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = adapter.getItemViewType(i);
        }
        // The view type depends on sender and kind: own text 1, the peer's text 2, own image 34,
        // the peer's media 44, own money 12.
        assertEquals("[1, 1, 2, 34, 44, 12]", java.util.Arrays.toString(types));
        assertEquals(R.drawable.ic_message_status_0, icon(bind(adapter, 0), R.id.statusedMessage));
        assertEquals(R.drawable.ic_message_status_2, icon(bind(adapter, 1), R.id.statusedMessage));
        View other = bind(adapter, 2);
        assertEquals("твой", ((TextView) other.findViewById(R.id.message2)).getText().toString());
        // The peer's rows have no read-mark view at all.
        assertEquals(null, other.findViewById(R.id.statusedMessage));
        // A money row shows a sentence built from the amount, not the raw message.
        assertEquals("Вы отправили 500 тг", ((TextView) bind(adapter, 5).findViewById(R.id.message1)).getText().toString());
    }

    @Test
    public void reusedRowHoldersShowTheirNewRowsOwnState() throws Exception {
        signIn("{\"ID\":\"1\",\"unique\":\"u1\"}");
        android.app.Activity host = Robolectric.setupActivity(android.app.Activity.class);
        RecyclerView parent = new RecyclerView(host);
        parent.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(host));
        chat list = new chat();
        java.util.ArrayList<ModelChats> rows = new java.util.ArrayList<>();
        rows.add(list.changedModel(json(ROW_GROUP), "http://files/"));
        rows.add(list.changedModel(json(ROW_MARIA), "http://files/"));
        ListMessageAdapter chats = new ListMessageAdapter(host, rows);
        // One holder is bound first to the group row and then to the one-to-one row; stateUser
        // must end visible, as the second row needs, whatever the first binding set.
        ListMessageAdapter.ViewHolder row = chats.onCreateViewHolder(parent, 0);
        chats.onBindViewHolder(row, 0);
        chats.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.stateUser).getVisibility());

        // A single smile row with only two image URLs, so its third slot has nothing to show.
        java.util.List<smilesObject> smileRows = java.util.Arrays.asList(new smilesObject(new org.json.JSONArray().put(url("/s1.png").toString()).put(url("/s2.png").toString())));
        adapterForSmiles smiles = new adapterForSmiles(host, smileRows);
        adapterForSmiles.ViewHolder smileRow = smiles.onCreateViewHolder(parent, 0);
        smileRow.smile3.setImageResource(R.drawable.ic_noava); // the smile the previous row left
        // Binding must clear the drawable left in the third slot when the row has no third image.
        smiles.onBindViewHolder(smileRow, 0);
        assertEquals(null, smileRow.smile3.getDrawable());

        java.util.ArrayList<messageObject> messages = new java.util.ArrayList<>();
        // A message marked deleted is drawn at 0.7 alpha; binding the same holder to a normal
        // message must bring it back to full alpha.
        messages.add(new messageObject(json(message(7, 2, "Удалено", 2).replace("\"status\"", "\"deleted\":true,\"status\""))));
        messages.add(new messageObject(json(message(8, 2, "Привет", 2))));
        messageListForUserAdapter adapter = new messageListForUserAdapter(host, messages);
        messageListForUserAdapter.ViewHolder in = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(in, 0);
        assertEquals(0.7f, in.itemView.findViewById(R.id.messagesBackground).getAlpha(), 0.001f);
        adapter.onBindViewHolder(in, 1);
        assertEquals(1f, in.itemView.findViewById(R.id.messagesBackground).getAlpha(), 0.001f);
    }

    @Test
    public void chatRowsTakeKindStatusAndBadgeFromTheServersFields() throws Exception {
        chat list = new chat();
        java.util.ArrayList<ModelChats> rows = new java.util.ArrayList<>();
        rows.add(list.changedModel(json(ROW_MARIA), "http://files/"));
        rows.add(list.changedModel(json(ROW_GROUP), "http://files/"));
        // The same group row with a non-zero channelID becomes a channel row that takes that ID.
        rows.add(list.changedModel(json(ROW_GROUP.replace("\"channelID\":0", "\"channelID\":9")), "http://files/"));
        // The incoming one-to-one row gets chat type, last-message status 6, and an avatar made of
        // the avatarURL prefix plus the file name.
        assertEquals("chat 6 http://files/a.png", rows.get(0).chatType + " " + rows.get(0).lastMessageStatus + " " + rows.get(0).avatar);
        assertEquals("group 1 2", rows.get(1).chatType + " " + rows.get(1).groupOrChannelId + " " + rows.get(1).lastMessageStatus);
        assertEquals("chanel 9", rows.get(2).chatType + " " + rows.get(2).groupOrChannelId);

        ListMessageAdapter adapter = new ListMessageAdapter(Robolectric.setupActivity(android.app.Activity.class), rows);
        View in = bind(adapter, 0), out = bind(adapter, 1);
        // Incoming rows hide the status icon and show the unread badge; outgoing rows do the
        // opposite.
        assertEquals(View.GONE, in.findViewById(R.id.statusMessage).getVisibility());
        assertEquals(View.VISIBLE, in.findViewById(R.id.menuButton).getVisibility());
        assertEquals(R.drawable.ic_message_status_2, icon(out, R.id.statusMessage));
        assertEquals(View.VISIBLE, out.findViewById(R.id.statusMessage).getVisibility());
        assertEquals(View.GONE, out.findViewById(R.id.menuButton).getVisibility());
    }
}
