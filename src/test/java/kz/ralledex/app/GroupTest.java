/*
 * Drives the group chat, group info, new-chat and new-group screens through the real startTabs
 * activity under Robolectric, with the server played on two channels. Frames the app sends over
 * the socket are read back with sentData and answered with reply. API requests go to a dispatcher
 * that logs each one in calls and answers from the replies map, so a test must put an entry there
 * before the action that sends the request. Each test signs in and waits for the chat list
 * (openTabs), then reaches its screen through openGroup or openInfo. Both check the frames that
 * opening sends before answering them.
 */
package kz.ralledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jaiselrahman.filepicker.activity.FilePickerActivity;
import com.jaiselrahman.filepicker.model.MediaFile;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class GroupTest extends AppTest {
    /**
     * One chat list row for group 1 of type message with nothing unread; the new-group test copies
     * it with groupID 2 to add a second row.
     */
    private static final String GROUP_ROW = "{\"title\":\"Друзья\",\"message\":\"Всем привет!\",\"type\":\"message\",\"created\":\"10:00\","
            + "\"avatar\":\"g.png\",\"inOut\":\"in\",\"status\":0,\"groupID\":1,\"channelID\":0,\"unread\":0}";
    /**
     * The three group members as getGroupUsers returns them; only the first has admin true, so
     * only row 0 of the info list should show the admin badge. The remove test cuts member 2 out
     * of this text with a regex.
     */
    private static final String MEMBERS = "[{\"id\":\"1\",\"name\":\"Айдар\",\"phone\":\"77010000001\",\"avatar\":\"u1.png\",\"admin\":true},"
            + "{\"id\":\"2\",\"name\":\"Мария\",\"phone\":\"77010000002\",\"avatar\":\"u2.png\",\"admin\":false},"
            + "{\"id\":\"3\",\"name\":\"Бакыт\",\"phone\":\"996550000003\",\"avatar\":\"u3.png\",\"admin\":false}]";

    /**
     * API path, with the /api/v2/ prefix cut, mapped to the body the dispatcher answers; a path
     * with no entry gets 404. Tests change entries mid-test while the server thread reads them,
     * hence a concurrent map.
     */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Each API request as path, space, body, appended by the server thread and taken out by call;
     * copy-on-write lets the lambdas in call iterate while the server adds.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /** The phone's contacts: the numbers of Мария and of someone not in the app. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes whatever projection the app asks for, but each row holds one value,
            // and MatrixCursor.addRow rejects a row whose length differs from the column count; so
            // the query must ask for exactly one column, read as the number. Selection, arguments
            // and order are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Two numbers in different formats; only the first belongs to a user the get/contacts
            // reply later returns, so the new-chat list ends with one row.
            cursor.addRow(new Object[]{"+7 701 000-00-02"});
            cursor.addRow(new Object[]{"8 777 123 45 67"});
            return cursor;
        }

        /**
         * The provider is only read: the write methods change nothing and report no URI or zero
         * rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void playServer() {
        // Every test starts with a chat list holding the one group row; avatarURL points at this
        // server's /files/ path.
        replies.put("get/messages/last", "{\"success\":true,\"avatarURL\":\"" + url("/files/") + "\",\"result\":[" + GROUP_ROW + "]}");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The socket endpoint is upgraded to a web socket and never logged in calls.
                if (request.getPath().equals("/ws")) {
                    return socketUpgrade();
                }
                // API paths lose their prefix so keys and call() use short names like
                // get/contacts; other paths, such as /files/new.png, keep their leading slash.
                String path = request.getPath().replace("/api/v2/", "");
                // Reading the body consumes it, so it is read once here and stored with the path;
                // form-encoded bodies stay encoded until call decodes them.
                calls.add(path + " " + request.getBody().readUtf8());
                return replies.containsKey(path) ? new MockResponse().setBody(replies.get(path)) : new MockResponse().setResponseCode(404);
            }
        });
    }

    /**
     * The data object of the frame the app sent with that command; tests compare it as text, so
     * the key order of the app's JSON matters too.
     */
    private JSONObject sentData(String cmd) throws Exception {
        return sentFrame(cmd).getJSONObject("data");
    }

    /** The body of the next request to that path. */
    private String call(String path) throws Exception {
        // Polls until a logged call has this path followed by a space, so a path does not match a
        // longer one that starts the same.
        waitFor(() -> calls.stream().anyMatch(c -> c.startsWith(path + " ")));
        String call = calls.stream().filter(c -> c.startsWith(path + " ")).findFirst().get();
        // Removing the matched entry makes the next call to the same path wait for a new request;
        // remove drops only the first equal element, so two identical requests are taken one at a
        // time.
        calls.remove(call);
        // Skips the path and space and URL-decodes the rest, e.g. users=%5B%223%22%5D becomes
        // users=["3"].
        return URLDecoder.decode(call.substring(path.length() + 1), "UTF-8");
    }

    /**
     * Sends a frame to the app as the server would.
     */
    private void reply(String frame) {
        socket.send(frame);
    }

    private static void toast(String text) throws Exception {
        // Waits until the latest toast has exactly this text.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private startTabs openTabs() throws Exception {
        // Signs in as user 1 with unique u1; these two values reappear in every frame and form the
        // tests check.
        signIn("{\"ID\":\"1\",\"unique\":\"u1\"}");
        // Camera, contacts and storage are granted before the activity starts, so the screens'
        // permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startTabs tabs = Robolectric.buildActivity(startTabs.class).setup().get();
        // Takes the init frame, then waits until the chat list has laid out at least one row.
        sentData("init");
        RecyclerView list = tabs.findViewById(R.id.my_recycler_view);
        waitFor(() -> list.getChildCount() > 0);
        return tabs;
    }

    private static String message(int id, int from, String text) {
        return "{\"ID\":" + id + ",\"fromID\":" + from + ",\"toID\":0,\"groupID\":1,\"type\":\"message\",\"message\":\"" + text
                + "\",\"created\":\"10:00\",\"status\":0,\"inOut\":\"" + (from == 1 ? "out" : "in") + "\",\"user\":{\"id\":" + from
                + ",\"name\":\"U" + from + "\",\"avatar\":\"u" + from + ".png\"}}";
    }

    /** Opens the group from the list; the server answers the first page with these messages. */
    private groupChat openGroup(startTabs tabs, String... page) throws Exception {
        // Presses row 0 of the chat list, the only row, which is group 1.
        ChatTest.press(tabs.findViewById(R.id.my_recycler_view), 0, 0);
        // Opening asks for page 0 and then sends an online status for the group; both carry the
        // ids as strings.
        assertEquals("{\"userID\":\"1\",\"groupID\":\"1\",\"page\":0}", sentData("getMessage").toString());
        assertEquals("{\"userID\":\"1\",\"groupID\":\"1\",\"status\":\"online\"}", sentData("sendStatus").toString());
        groupChat group = (groupChat) tabs.getSupportFragmentManager().findFragmentByTag("groupChat");
        // Answers page 0 with the given messages; with none, as openInfo passes, the wait ends on
        // an empty list.
        reply("{\"cmd\":\"getMessage\",\"data\":[" + String.join(",", page) + "]}");
        waitFor(() -> group.messages.size() == page.length);
        return group;
    }

    @Test
    public void groupChatPagesSendsAndShowsStatusAndReadMarks() throws Exception {
        startTabs tabs = openTabs();
        // A full first page of 25 messages, newest first: i = 0 gives ID 30 from user 2, i = 1
        // gives ID 29 from user 3, down to i = 24 with ID 6 from user 2.
        String[] page = new String[25];
        for (int i = 0; i < 25; i++) {
            page[i] = message(30 - i, 2 + i % 2, "m" + (30 - i));
        }
        groupChat group = openGroup(tabs, page);
        // Row 0 is ID 30 from user 2, whose relative avatar u2.png is shown as a full URL under
        // /files/.
        assertEquals(url("/files/u2.png").toString(), group.messages.get(0).msg.getJSONObject("user").getString("avatar"));
        JSONObject read = sentData("messageStatus");
        // Opening the page marks all 25 received messages read in one messageStatus frame for
        // group 1.
        assertEquals("1 25", read.getString("groupID") + " " + read.getJSONArray("IDs").length());

        // Scrolling to the last of 25 rows asks for page 1; its one older message, ID 5, makes 26.
        group.listMessage.scrollToPosition(24);
        assertEquals("{\"userID\":\"1\",\"groupID\":\"1\",\"page\":1}", sentData("getMessage").toString());
        reply("{\"cmd\":\"getMessage\",\"data\":[" + message(5, 2, "m5") + "]}");
        waitFor(() -> group.messages.size() == 26);
        // Back at the top so row 0 is laid out for the status icon checks.
        group.listMessage.scrollToPosition(0);

        group.messageInput.setText("Привет");
        tabs.findViewById(R.id.btn_send).performClick();
        // The frame holds only the text and ids; the message enters the list when the server
        // echoes it.
        assertEquals("{\"fromID\":\"1\",\"groupID\":\"1\",\"message\":\"Привет\"}", sentData("sendMessage").toString());
        reply("{\"cmd\":\"sendMessage\",\"data\":" + message(31, 1, "Привет") + "}");
        // The echo, ID 31 from user 1, is the 27th message and clears the input.
        waitFor(() -> group.messages.size() == 27 && group.messageInput.getText().length() == 0);
        // A fresh own message shows status icon 0 in row 0.
        waitFor(() -> ChatTest.statusIcon(group.listMessage, 0) == R.drawable.ic_message_status_0);

        // User 2 typing in group 1 sets the toolbar subtitle.
        reply("{\"cmd\":\"sendStatus\",\"data\":{\"fromID\":2,\"groupID\":1,\"status\":\"print\"}}");
        waitFor(() -> "   Печатает".equals(String.valueOf(group.toolbar.getSubtitle())));
        // A status for group 2 must leave this screen alone: after the read mark below, the
        // subtitle still shows typing.
        reply("{\"cmd\":\"sendStatus\",\"data\":{\"fromID\":3,\"groupID\":2,\"status\":\"empty\"}}");
        // Read marks naming ID 31 switch row 0 to status icon 2.
        reply("{\"cmd\":\"messageStatus\",\"data\":{\"fromID\":2,\"groupID\":1,\"IDs\":[31]}}");
        waitFor(() -> ChatTest.statusIcon(group.listMessage, 0) == R.drawable.ic_message_status_2);
        assertEquals("   Печатает", String.valueOf(group.toolbar.getSubtitle()));

        // The new message for group 2 is skipped and the one for group 1 goes to the top, so the
        // count rises by one to 28.
        reply("{\"cmd\":\"newMessage\",\"data\":" + message(40, 3, "в другой группе").replace("\"groupID\":1", "\"groupID\":2") + "}");
        reply("{\"cmd\":\"newMessage\",\"data\":" + message(41, 3, "Как дела?") + "}");
        waitFor(() -> group.messages.size() == 28);
        assertEquals("Как дела?", group.messages.get(0).msg.getString("message"));
    }

    @Test
    public void groupChatDeletesRepliesAndLeaves() throws Exception {
        startTabs tabs = openTabs();
        // Two messages, newest first: row 0 is own ID 2, row 1 is ID 1 from user 2.
        groupChat group = openGroup(tabs, message(2, 1, "Мой"), message(1, 2, "Привет"));
        // 100 ms past the long-press timeout, so the press counts as a long press and opens the
        // actions.
        long hold = ViewConfiguration.getLongPressTimeout() + 100;

        ChatTest.press(group.listMessage, 1, hold);
        ChatTest.pickAction("Ответить");
        // Reply fills the input with a prefix that quotes row 1's text.
        assertEquals("Ответ на 'Привет': ", group.messageInput.getText().toString());

        ChatTest.press(group.listMessage, 0, hold);
        ChatTest.pickAction("Удалить");
        // Delete asks for confirmation; the confirm button sends the own ID 2.
        tabs.findViewById(R.id.deletedButtonMessage).performClick();
        assertEquals("[2]", sentData("messageDelete").getJSONArray("messageIDs").toString());
        // The server's delete names ID 7, absent from the list, and ID 1; the unknown ID is passed
        // over and only row 1's text is replaced.
        reply("{\"cmd\":\"messageDelete\",\"data\":{\"userID\":2,\"messageIDs\":[7,1]}}");
        waitFor(() -> group.messages.get(1).msg.getString("message").equals("Сообщение удалено"));

        // conMenu8 leaves the group: removeGroupUser names the own id as user.
        shadowOf(tabs).clickMenuItem(R.id.conMenu8);
        assertEquals("{\"userID\":\"1\",\"groupID\":\"1\",\"user\":\"1\"}", sentData("removeGroupUser").toString());
        // A refusal shows a toast and keeps the screen; only the success reply closes groupChat.
        reply("{\"cmd\":\"removeGroupUser\",\"success\":false}");
        toast("Не удалось покинуть группу");
        reply("{\"cmd\":\"removeGroupUser\",\"success\":true}");
        toast("Вы покинули группу");
        assertNull(tabs.getSupportFragmentManager().findFragmentByTag("groupChat"));
    }

    /** Opens the group's info from the menu; the server names the members and whether I am an admin. */
    private RecyclerView openInfo(startTabs tabs, boolean admin) throws Exception {
        // Opens the group with an empty page, then the info screen from the menu, which asks
        // whether user 1 is admin and for the member list.
        openGroup(tabs);
        shadowOf(tabs).clickMenuItem(R.id.conMenu2);
        assertEquals("{\"userID\":\"1\",\"groupID\":\"1\"}", sentData("isGroupAdmin").toString());
        assertEquals("{\"userID\":\"1\",\"groupID\":\"1\"}", sentData("getGroupUsers").toString());
        reply("{\"cmd\":\"isGroupAdmin\",\"success\":" + admin + "}");
        reply("{\"cmd\":\"getGroupUsers\",\"data\":" + MEMBERS + "}");
        RecyclerView members = tabs.findViewById(R.id.contactsGroup);
        // Three members in the adapter and more than one row laid out, so rows 0 and 1 can be
        // pressed.
        waitFor(() -> members.getAdapter().getItemCount() == 3 && members.getChildCount() > 1);
        // Add-members and change-avatar controls show only for admins; for others they are GONE,
        // not INVISIBLE.
        assertEquals(admin ? View.VISIBLE : View.GONE, tabs.findViewById(R.id.buttonAddUsers).getVisibility());
        assertEquals(admin ? View.VISIBLE : View.GONE, tabs.findViewById(R.id.remakeAva).getVisibility());
        return members;
    }

    private static void pickMenu(String title) {
        // Acts on the latest popup menu the shadow recorded; each item whose title matches gets a
        // click, none if nothing matches.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals(title)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
        // Idles the main looper so work the click posted has run before the test checks frames or
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adminPromotesDemotesAndRemovesMembers() throws Exception {
        RecyclerView members = openInfo(openTabs(), true);
        // Only the first member has admin true, and its row shows the badge.
        assertEquals(View.VISIBLE, members.getChildAt(0).findViewById(R.id.statusAdmin).getVisibility());

        ChatTest.press(members, 1, 0);
        pickMenu("Сделать администратором");
        // Promotion sends set 1 for user 2 and shows the badge at once, before any server answer.
        assertEquals("{\"userID\":\"1\",\"set\":1,\"groupID\":\"1\",\"user\":\"2\"}", sentData("setGroupAdmin").toString());
        assertEquals(View.VISIBLE, members.getChildAt(1).findViewById(R.id.statusAdmin).getVisibility());
        ChatTest.press(members, 1, 0);
        pickMenu("Разжаловать");
        // Pressing the same row again now offers demotion, which sends set 0.
        assertEquals(0, sentData("setGroupAdmin").getInt("set"));

        ChatTest.press(members, 1, 0);
        pickMenu("Удалить");
        assertEquals("{\"userID\":\"1\",\"groupID\":\"1\",\"user\":\"2\"}", sentData("removeGroupUser").toString());
        // The member leaves the adapter as soon as removal is sent: 3 becomes 2.
        assertEquals(2, members.getAdapter().getItemCount());
        reply("{\"cmd\":\"removeGroupUser\",\"success\":false}");
        toast("Не удалось удалить пользователя");
        // Success makes the screen fetch the members again; the reply lacks member 2, so the count
        // stays 2.
        reply("{\"cmd\":\"removeGroupUser\",\"success\":true}");
        sentData("getGroupUsers");
        // The regex drops the comma before the second object and the whole object up to its
        // closing brace.
        reply("{\"cmd\":\"getGroupUsers\",\"data\":" + MEMBERS.replaceAll(",\\{\"id\":\"2\"[^}]*}", "") + "}");
        waitFor(() -> members.getAdapter().getItemCount() == 2);
    }

    @Test
    public void adminAddsMembersAndChangesTheGroupAvatar() throws Exception {
        startTabs tabs = openTabs();
        openInfo(tabs, true);
        tabs.findViewById(R.id.buttonAddUsers).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(tabs).getNextStartedActivityForResult();
        // The member picker starts with request code 12 and an empty JSON array as its message
        // extra.
        assertEquals(selectContactsActivity.class.getName() + " 12 []", pick.intent.getComponent().getClassName() + " " + pick.requestCode + " " + pick.intent.getStringExtra("message"));
        // Answers as the picker would: ids as JSON array text, which addGroupUser carries as a
        // string value, hence the escaped quotes below.
        tabs.onActivityResult(12, Activity.RESULT_OK, new Intent().putExtra("selectedID", "[\"4\"]"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"userID\":\"1\",\"groupID\":\"1\",\"users\":\"[\\\"4\\\"]\"}", sentData("addGroupUser").toString());
        reply("{\"cmd\":\"addGroupUser\",\"success\":false}");
        toast("Не удалось добавить пользователей");
        reply("{\"cmd\":\"addGroupUser\",\"success\":true}");
        // After success the member list is requested again.
        sentData("getGroupUsers");

        tabs.findViewById(R.id.remakeAva).performClick();
        pick = shadowOf(tabs).getNextStartedActivityForResult();
        // The avatar button starts the file picker with request code 777.
        assertEquals(FilePickerActivity.class.getName() + " 777", pick.intent.getComponent().getClassName() + " " + pick.requestCode);
        File photo = new File(tabs.getCacheDir(), "ava.png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        ArrayList<MediaFile> files = new ArrayList<>();
        files.add(new MediaFile(photo.getPath(), MediaFile.TYPE_IMAGE, 0));
        Intent picked = new Intent().putParcelableArrayListExtra(FilePickerActivity.MEDIA_FILES, files);
        // The reply must be set before onActivityResult, which starts the upload; the refusal's
        // message then shows as a toast.
        replies.put("avatar/upload", "{\"success\":false,\"message\":\"Фото группы меняет только администратор\"}");
        tabs.onActivityResult(777, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        String upload = call("avatar/upload");
        // The multipart form carries customer id 1, group id 1 and unique u1, and its file part
        // keeps the picked file's name.
        assertEquals("1 1 u1 true", part(upload, "customerID") + " " + part(upload, "groupID") + " " + part(upload, "unique") + " " + upload.contains("name=\"file\"; filename=\"ava.png\""));
        toast("Фото группы меняет только администратор");

        replies.put("avatar/upload", "{\"success\":true,\"result\":{\"avatarURL\":\"" + url("/files/") + "\",\"fileName\":\"new.png\"}}");
        tabs.onActivityResult(777, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        call("avatar/upload");
        // After a successful upload the app fetches fileName under avatarURL; that path keeps its
        // leading slash since it is not under /api/v2/.
        call("/files/new.png");

        File unknown = new File(tabs.getCacheDir(), "ava.jfif");
        Files.write(unknown.toPath(), new byte[]{1, 2, 3});
        files.set(0, new MediaFile(unknown.getPath(), MediaFile.TYPE_IMAGE, 0));
        // A .jfif image is still uploaded under its own name.
        tabs.onActivityResult(777, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(FilePickerActivity.MEDIA_FILES, files));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(call("avatar/upload").contains("name=\"file\"; filename=\"ava.jfif\""));
    }

    /** A text field of a multipart body. */
    private static String part(String body, String name) {
        // Finds the part header with this name, skips any further header lines, then takes the
        // value after the blank line up to the next CR. For name="groupID", then Content-Length:
        // 1, a blank line and 1, it yields 1; null if the field is absent.
        Matcher m = Pattern.compile("name=\"" + name + "\"\r\n(?:[^\r]+\r\n)*\r\n([^\r]*)").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void chatsAndInfoOpenedWithAnEmptyAvatarShowThePlaceholder() throws Exception {
        startTabs tabs = openTabs();
        // Each screen replaces the last in fr_place through commitNow, so each runs its setup with
        // an empty avatar before the next; the check below sees the last screen's avatar view.
        for (Fragment screen : new Fragment[]{new dialogUser(), new groupChat(), new userInfoChat()}) {
            Bundle args = new Bundle();
            args.putString("name", "Друзья");
            args.putString("id", "1");
            args.putString("avatar", "");
            args.putString("type", "group");
            screen.setArguments(args);
            tabs.getSupportFragmentManager().beginTransaction().replace(R.id.fr_place, screen).commitNow();
        }
        assertNotNull(((ImageView) tabs.findViewById(R.id.avatar)).getDrawable());
    }

    @Test
    public void memberSeesTheInfoWithoutAdminActionsAndOpensAMembersChat() throws Exception {
        startTabs tabs = openTabs();
        RecyclerView members = openInfo(tabs, false);
        assertEquals("Друзья", ((TextView) tabs.findViewById(R.id.UserName)).getText().toString());
        // For a group the info screen hides the phone row.
        assertEquals(View.GONE, tabs.findViewById(R.id.phoneNumber).getVisibility());
        tabs.findViewById(R.id.avatar).performClick();
        // Tapping the avatar opens a dialog, closed before the member list is used.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // A plain tap on member 2 opens a direct chat, which asks for page 0 with user 2.
        ChatTest.press(members, 1, 0);
        assertEquals("{\"userID\":\"1\",\"user\":\"2\",\"page\":0}", sentData("getMessage").toString());
        dialogUser dialog = (dialogUser) tabs.getSupportFragmentManager().findFragmentByTag("chat");
        // The chat gets the tapped member's name, phone and full avatar URL.
        assertEquals("Мария 77010000002 " + url("/files/u2.png"), dialog.getArguments().getString("name") + " "
                + dialog.getArguments().getString("phone") + " " + dialog.getArguments().getString("avatar"));
    }

    @Test
    public void newChatFindsTheContactsWhoUseTheAppAndOpensAChat() throws Exception {
        // Registers the Contacts provider under the contacts authority so the app's contact query
        // reads the two numbers above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        startTabs tabs = openTabs();
        replies.put("get/contacts", "{\"success\":true,\"avatarURL\":\"" + url("/files/") + "\",\"result\":["
                + "{\"ID\":\"2\",\"name\":\"Мария\",\"phone\":\"77010000002\",\"avatar\":\"u2.png\"}]}");
        tabs.findViewById(R.id.btnAddChats).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both numbers go out exactly as stored, as one JSON array, with unique u1.
        assertEquals("phones=[\"+7 701 000-00-02\",\"8 777 123 45 67\"]&unique=u1", call("get/contacts"));
        ListView list = tabs.findViewById(R.id.contactsList);
        // Only the number the server returned as a user becomes a row, shown as name, newline,
        // phone.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Мария\n77010000002", ((TextView) list.getChildAt(0)).getText().toString());

        // Clicking the row opens the direct chat, just as from the group info.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"userID\":\"1\",\"user\":\"2\",\"page\":0}", sentData("getMessage").toString());
        dialogUser dialog = (dialogUser) tabs.getSupportFragmentManager().findFragmentByTag("chat");
        assertEquals(url("/files/u2.png").toString(), dialog.getArguments().getString("avatar"));
    }

    @Test
    public void newChatShowsTheRefusalAndAnEmptyList() throws Exception {
        startTabs tabs = openTabs();
        // The refusal's message shows as a toast.
        replies.put("get/contacts", "{\"success\":false,\"message\":\"Пользователь не найден\"}");
        tabs.findViewById(R.id.btnAddChats).performClick();
        call("get/contacts");
        toast("Пользователь не найден");
        replies.put("get/contacts", "{\"success\":true,\"avatarURL\":\"\",\"result\":[]}");
        // Goes back to the chat list so the new-chat button can be pressed again with the empty
        // reply in place.
        tabs.getSupportFragmentManager().popBackStackImmediate();
        tabs.findViewById(R.id.btnAddChats).performClick();
        call("get/contacts");
        // An empty result shows the empty-list view.
        waitFor(() -> tabs.findViewById(R.id.contactsEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void newGroupIsMadeWithTheChosenMembersAndShowsInTheList() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        startTabs tabs = openTabs();
        replies.put("get/contacts", "{\"success\":true,\"avatarURL\":\"\",\"result\":[{\"ID\":\"2\",\"name\":\"Мария\",\"phone\":\"77010000002\",\"avatar\":\"\"},"
                + "{\"ID\":\"3\",\"name\":\"Бакыт\",\"phone\":\"996550000003\",\"avatar\":\"\"}]}");
        shadowOf(tabs).clickMenuItem(R.id.addGroup);
        shadowOf(Looper.getMainLooper()).idle();
        call("get/contacts");
        ListView list = tabs.findViewById(R.id.contactsList);
        waitFor(() -> list.getChildCount() == 2);
        // Ticks only the second contact, user 3.
        list.performItemClick(list.getChildAt(1), 1, 1);

        // The form goes out even with no name; the server refuses and its message is shown.
        replies.put("group/create", "{\"success\":false,\"message\":\"Введите название группы и выберите участников\"}");
        tabs.findViewById(R.id.createGroupButton).performClick();
        // The empty name is sent as name=, the chosen ids as a JSON array.
        assertEquals("name=&users=[\"3\"]&unique=u1", call("group/create"));
        toast("Введите название группы и выберите участников");

        replies.put("group/create", "{\"success\":true,\"message\":\"Группа создана\",\"result\":{\"ID\":2}}");
        // Appends a second group row to the list reply before creating, so the list reloaded after
        // success has two rows.
        replies.put("get/messages/last", replies.get("get/messages/last").replace("]}", "," + GROUP_ROW.replace("Друзья", "Поход").replace("\"groupID\":1", "\"groupID\":2") + "]}"));
        ((EditText) tabs.findViewById(R.id.groupName)).setText("Поход");
        tabs.findViewById(R.id.createGroupButton).performClick();
        assertEquals("name=Поход&users=[\"3\"]&unique=u1", call("group/create"));
        // After success the chat list is back with both rows and the server's message is the
        // latest toast.
        waitFor(() -> tabs.findViewById(R.id.my_recycler_view) != null && ((RecyclerView) tabs.findViewById(R.id.my_recycler_view)).getChildCount() == 2);
        assertEquals("Группа создана", ShadowToast.getTextOfLatestToast());
    }
}
