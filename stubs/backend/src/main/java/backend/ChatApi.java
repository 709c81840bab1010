// Part of the backend stand-in (stubs/backend, see Backend.java and the README).
package backend;

import backend.Backend.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chats: the chat list (get/messages/last) and the socket commands of a one-to-one chat.
 * "messages" rows: {ID, fromID, toID, groupID (0 in a one-to-one chat), type, message, created,
 * status (0 sent, 2 read)}; "groups" rows: {ID, name, avatar, users: [user ids], admins}. A group
 * message has toID 0 and goes to every member; statuses and read marks go to the other members.
 */
final class ChatApi {
    static final int PAGE = 25;

    private final Backend backend;
    private final Store store;

    ChatApi(Backend backend) {
        this.backend = backend;
        this.store = backend.store;
    }

    void register() {
        backend.route("get/messages/last", request -> {
            JSONObject me = store.userByUnique(request.field("unique"));
            if (me == null) {
                return Reply.refuse("Пользователь не найден");
            }
            return Reply.json(new JSONObject().put("success", true).put("avatarURL", backend.filesUrl()).put("result", lastMessages(me.getString("ID"))));
        });
        ChatSocket socket = backend.socket;
        socket.command("sendMessage", (connection, userId, data) -> {
            boolean toUser = data.optInt("groupID") == 0;
            JSONObject group = toUser ? null : store.group(data.optInt("groupID"));
            if (userId.isEmpty() || (toUser ? store.userById(data.optString("toID")) == null : group == null || !member(group, userId))) {
                return;
            }
            JSONObject message = new JSONObject()
                    .put("ID", store.nextId("messages", "ID"))
                    .put("fromID", Integer.parseInt(userId))
                    .put("toID", toUser ? data.optInt("toID") : 0)
                    .put("groupID", data.optInt("groupID"))
                    .put("created", now())
                    .put("status", 0);
            MediaApi.typed(message, data.optString("message"));
            store.list("messages").put(message);
            touch(userId);
            for (String to : recipients(message)) {
                if (!to.equals(userId)) {
                    if (message.getString("type").equals("money")) {
                        PayApi.transfer(backend, userId, to, message.getString("message"));
                    }
                    socket.push(to, ChatSocket.frame("newMessage").put("data", view(message, to)));
                }
            }
            socket.push(userId, ChatSocket.frame("sendMessage").put("data", view(message, userId)));
        });
        socket.command("getMessage", (connection, userId, data) -> {
            List<JSONObject> conversation = conversation(userId, data.optString("user"), data.optInt("groupID"));
            JSONArray page = new JSONArray();
            int from = data.optInt("page") * PAGE;
            for (int i = from; i < Math.min(from + PAGE, conversation.size()); i++) {
                page.put(view(conversation.get(i), userId));
            }
            connection.send(ChatSocket.frame("getMessage").put("data", page).toString());
        });
        socket.command("sendStatus", (connection, userId, data) -> {
            touch(userId);
            JSONObject group = store.group(data.optInt("groupID"));
            for (int i = 0; group != null && member(group, userId) && i < group.getJSONArray("users").length(); i++) {
                if (!group.getJSONArray("users").getString(i).equals(userId)) {
                    socket.push(group.getJSONArray("users").getString(i), ChatSocket.frame("sendStatus").put("data", new JSONObject()
                            .put("fromID", Integer.parseInt(userId)).put("groupID", group.getInt("ID")).put("status", data.optString("status"))));
                }
            }
            socket.push(data.optString("toID"), ChatSocket.frame("sendStatus").put("data", new JSONObject()
                    .put("fromID", Integer.parseInt(userId)).put("toID", data.optInt("toID")).put("status", data.optString("status"))));
        });
        socket.command("messageStatus", (connection, userId, data) -> {
            Map<String, JSONArray> readBySender = new LinkedHashMap<>();
            Map<String, JSONArray> readInGroup = new LinkedHashMap<>();
            JSONObject group = store.group(data.optInt("groupID"));
            for (JSONObject message : byIds(data.optJSONArray("IDs"))) {
                String sender = String.valueOf(message.getInt("fromID"));
                if (message.getInt("groupID") == 0 && String.valueOf(message.getInt("toID")).equals(userId) && message.getInt("status") < 2) {
                    message.put("status", 2);
                    readBySender.computeIfAbsent(sender, k -> new JSONArray()).put(message.getInt("ID"));
                } else if (group != null && message.getInt("groupID") == group.getInt("ID") && member(group, userId) && !sender.equals(userId) && message.getInt("status") < 2) {
                    message.put("status", 2);
                    readInGroup.computeIfAbsent(sender, k -> new JSONArray()).put(message.getInt("ID"));
                }
            }
            readBySender.forEach((sender, ids) -> socket.push(sender, ChatSocket.frame("messageStatus").put("data", new JSONObject()
                    .put("fromID", Integer.parseInt(userId)).put("toID", Integer.parseInt(sender)).put("IDs", ids))));
            readInGroup.forEach((sender, ids) -> socket.push(sender, ChatSocket.frame("messageStatus").put("data", new JSONObject()
                    .put("fromID", Integer.parseInt(userId)).put("groupID", group.getInt("ID")).put("IDs", ids))));
        });
        socket.command("messageDelete", (connection, userId, data) -> {
            Map<String, JSONArray> deletedFor = new LinkedHashMap<>();
            for (JSONObject message : byIds(data.optJSONArray("messageIDs"))) {
                if (String.valueOf(message.getInt("fromID")).equals(userId)) {
                    message.put("type", "message").put("message", "Сообщение удалено");
                    for (String party : recipients(message)) {
                        deletedFor.computeIfAbsent(party, k -> new JSONArray()).put(message.getInt("ID"));
                    }
                    deletedFor.computeIfAbsent(userId, k -> new JSONArray()).put(message.getInt("ID"));
                }
            }
            deletedFor.forEach((party, ids) -> socket.push(party, ChatSocket.frame("messageDelete").put("data", new JSONObject()
                    .put("userID", Integer.parseInt(userId)).put("messageIDs", ids))));
        });
    }

    /** One row per conversation of the user, the one with the newest message first. */
    private JSONArray lastMessages(String me) {
        Map<String, JSONObject> last = new LinkedHashMap<>();
        Map<String, Integer> unread = new LinkedHashMap<>();
        JSONArray groups = store.list("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (member(groups.getJSONObject(i), me)) {
                last.put("g" + groups.getJSONObject(i).getInt("ID"), null);
            }
        }
        JSONArray messages = store.list("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            String key = message.getInt("groupID") != 0 ? "g" + message.getInt("groupID")
                    : String.valueOf(message.getInt("fromID")).equals(me) ? "u" + message.getInt("toID")
                    : String.valueOf(message.getInt("toID")).equals(me) ? "u" + message.getInt("fromID") : null;
            if (key == null || (key.startsWith("g") && !last.containsKey(key))) {
                continue;
            }
            last.remove(key);
            last.put(key, message);
            if (String.valueOf(message.getInt("toID")).equals(me) && message.getInt("status") < 2) {
                unread.merge(key, 1, Integer::sum);
            }
        }
        List<String> keys = new ArrayList<>(last.keySet());
        JSONArray rows = new JSONArray();
        for (int i = keys.size() - 1; i >= 0; i--) {
            String key = keys.get(i);
            JSONObject message = last.get(key);
            JSONObject row = new JSONObject().put("unread", unread.getOrDefault(key, 0)).put("channelID", 0);
            if (message == null) {
                row.put("type", "message").put("message", "").put("created", "").put("inOut", "in");
            } else {
                row.put("type", message.getString("type")).put("message", message.getString("message"))
                        .put("created", message.getString("created")).put("status", message.getInt("status"))
                        .put("inOut", String.valueOf(message.getInt("fromID")).equals(me) ? "out" : "in");
            }
            if (key.startsWith("g")) {
                JSONObject group = store.group(Integer.parseInt(key.substring(1)));
                row.put("groupID", group.getInt("ID")).put("title", group.getString("name")).put("avatar", group.optString("avatar"));
            } else {
                JSONObject peer = store.userById(key.substring(1));
                row.put("groupID", 0).put("title", peer.getString("name")).put("avatar", peer.optString("avatar"))
                        .put("updated", peer.optString("updated", null))
                        .put("userInfo", new JSONObject().put("ID", peer.getString("ID")).put("phone", peer.getString("phone"))
                                .put("name", peer.getString("name")).put("avatar", peer.optString("avatar"))
                                .put("colorBack", peer.optString("colorBack")).put("colorText", peer.optString("colorText")));
            }
            rows.put(row);
        }
        return rows;
    }

    /** The messages between the user and a peer, or of a group the user is in, newest first. */
    private List<JSONObject> conversation(String me, String peer, int groupId) {
        List<JSONObject> found = new ArrayList<>();
        JSONObject group = store.group(groupId);
        JSONArray messages = store.list("messages");
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject message = messages.getJSONObject(i);
            String from = String.valueOf(message.getInt("fromID"));
            String to = String.valueOf(message.getInt("toID"));
            boolean match = groupId != 0 ? message.getInt("groupID") == groupId && group != null && member(group, me)
                    : message.getInt("groupID") == 0 && (from.equals(me) && to.equals(peer) || from.equals(peer) && to.equals(me));
            if (match) {
                found.add(message);
            }
        }
        return found;
    }

    /** The message as one user sees it: its direction and its sender. */
    JSONObject view(JSONObject message, String viewer) {
        JSONObject view = new JSONObject(message.toString());
        JSONObject sender = store.userById(String.valueOf(message.getInt("fromID")));
        view.put("inOut", String.valueOf(message.getInt("fromID")).equals(viewer) ? "out" : "in");
        view.put("user", new JSONObject().put("id", message.getInt("fromID"))
                .put("name", sender == null ? "" : sender.getString("name"))
                .put("avatar", sender == null ? "" : sender.optString("avatar")));
        return view;
    }

    /** Who gets the message besides its sender: the addressee, or the group's members. */
    List<String> recipients(JSONObject message) {
        List<String> to = new ArrayList<>();
        if (message.getInt("groupID") == 0) {
            to.add(String.valueOf(message.getInt("toID")));
        } else {
            JSONArray users = store.group(message.getInt("groupID")).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                to.add(users.getString(i));
            }
        }
        return to;
    }

    static boolean member(JSONObject group, String userId) {
        return group.getJSONArray("users").toList().contains(userId);
    }

    private List<JSONObject> byIds(JSONArray ids) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray messages = store.list("messages");
        for (int i = 0; ids != null && i < messages.length(); i++) {
            for (int j = 0; j < ids.length(); j++) {
                if (messages.getJSONObject(i).getInt("ID") == ids.optInt(j)) {
                    found.add(messages.getJSONObject(i));
                }
            }
        }
        return found;
    }

    /** Marks the user as last seen now ("updated" in the chat list). */
    private void touch(String userId) {
        JSONObject user = store.userById(userId);
        if (user != null) {
            user.put("updated", now());
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
