// Part of the backend stand-in (stubs/backend, see Backend.java and the README).
package backend;

import backend.Backend.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups: members and admins over the chat socket (isGroupAdmin, getGroupUsers, setGroupAdmin,
 * removeGroupUser, which a member also sends to leave, addGroupUser), the group avatar
 * (avatar/upload), and for the new chat and new group screens get/contacts (the app's users among
 * the phone numbers sent) and group/create. A group row keeps its admins' ids in "admins".
 */
final class GroupApi {
    private final Backend backend;
    private final Store store;

    GroupApi(Backend backend) {
        this.backend = backend;
        this.store = backend.store;
    }

    void register() {
        ChatSocket socket = backend.socket;
        socket.command("isGroupAdmin", (connection, userId, data) -> connection.send(ChatSocket.frame("isGroupAdmin")
                .put("success", admin(group(data), userId)).toString()));
        socket.command("getGroupUsers", (connection, userId, data) -> {
            JSONObject group = group(data);
            JSONArray members = new JSONArray();
            for (int i = 0; group != null && ChatApi.member(group, userId) && i < group.getJSONArray("users").length(); i++) {
                JSONObject user = store.userById(group.getJSONArray("users").getString(i));
                members.put(new JSONObject().put("id", user.getString("ID")).put("name", user.getString("name"))
                        .put("phone", user.getString("phone")).put("avatar", user.optString("avatar")).put("admin", admin(group, user.getString("ID"))));
            }
            connection.send(ChatSocket.frame("getGroupUsers").put("data", members).toString());
        });
        socket.command("setGroupAdmin", (connection, userId, data) -> {
            JSONObject group = group(data);
            if (admin(group, userId) && ChatApi.member(group, data.optString("user"))) {
                drop(group.getJSONArray("admins"), data.optString("user"));
                if (data.optInt("set") == 1) {
                    group.getJSONArray("admins").put(data.optString("user"));
                }
            }
        });
        socket.command("removeGroupUser", (connection, userId, data) -> {
            JSONObject group = group(data);
            String user = data.optString("user");
            boolean done = group != null && ChatApi.member(group, user) && (user.equals(userId) || admin(group, userId));
            if (done) {
                drop(group.getJSONArray("users"), user);
                drop(group.optJSONArray("admins"), user);
            }
            connection.send(ChatSocket.frame("removeGroupUser").put("success", done).toString());
        });
        socket.command("addGroupUser", (connection, userId, data) -> {
            JSONObject group = group(data);
            JSONArray users = new JSONArray(data.optString("users", "[]"));
            boolean done = admin(group, userId) && users.length() > 0;
            for (int i = 0; i < users.length(); i++) {
                done &= store.userById(users.optString(i)) != null;
            }
            for (int i = 0; done && i < users.length(); i++) {
                if (!ChatApi.member(group, users.optString(i))) {
                    group.getJSONArray("users").put(users.optString(i));
                }
            }
            connection.send(ChatSocket.frame("addGroupUser").put("success", done).toString());
        });
        backend.route("avatar/upload", request -> {
            JSONObject me = store.signedIn(request.field("customerID"), request.field("unique"));
            JSONObject group = store.group(number(request.field("groupID")));
            if (me == null) {
                return Reply.refuse("Пользователь не найден");
            }
            if (!admin(group, me.getString("ID")) || request.files.get("file") == null) {
                return Reply.refuse("Фото группы меняет только администратор");
            }
            group.put("avatar", backend.keep(request.files.get("file")));
            return Reply.json(new JSONObject().put("success", true)
                    .put("result", new JSONObject().put("avatarURL", backend.filesUrl()).put("fileName", group.getString("avatar"))));
        });
        backend.route("get/contacts", request -> {
            JSONObject me = store.userByUnique(request.field("unique"));
            if (me == null) {
                return Reply.refuse("Пользователь не найден");
            }
            JSONArray phones = new JSONArray(request.field("phones").isEmpty() ? "[]" : request.field("phones"));
            JSONArray found = new JSONArray();
            java.util.Set<JSONObject> seen = new java.util.HashSet<>();
            for (int i = 0; i < phones.length(); i++) {
                JSONObject user = store.user("phone", AccountApi.digits(phones.optString(i)));
                if (user != null && user != me && seen.add(user)) {
                    found.put(new JSONObject().put("ID", user.getString("ID")).put("name", user.getString("name"))
                            .put("phone", user.getString("phone")).put("avatar", user.optString("avatar")));
                }
            }
            return Reply.json(new JSONObject().put("success", true).put("avatarURL", backend.filesUrl()).put("result", found));
        });
        backend.route("group/create", request -> {
            JSONObject me = store.userByUnique(request.field("unique"));
            if (me == null) {
                return Reply.refuse("Пользователь не найден");
            }
            JSONArray users = new JSONArray(request.field("users").isEmpty() ? "[]" : request.field("users"));
            JSONArray members = new JSONArray().put(me.getString("ID"));
            for (int i = 0; i < users.length(); i++) {
                if (store.userById(users.optString(i)) != null && !members.toList().contains(users.optString(i))) {
                    members.put(users.optString(i));
                }
            }
            if (request.field("name").trim().isEmpty() || members.length() < 2) {
                return Reply.refuse("Введите название группы и выберите участников");
            }
            JSONObject group = new JSONObject().put("ID", store.nextId("groups", "ID")).put("name", request.field("name").trim())
                    .put("avatar", "").put("users", members).put("admins", new JSONArray().put(me.getString("ID")));
            store.list("groups").put(group);
            return Reply.json(new JSONObject().put("success", true).put("message", "Группа создана").put("result", group));
        });
    }

    private JSONObject group(JSONObject data) {
        return store.group(number(data.optString("groupID")));
    }

    private static boolean admin(JSONObject group, String userId) {
        return group != null && group.optJSONArray("admins") != null && group.getJSONArray("admins").toList().contains(userId);
    }

    private static void drop(JSONArray ids, String id) {
        for (int i = ids == null ? -1 : ids.length() - 1; i >= 0; i--) {
            if (ids.getString(i).equals(id)) {
                ids.remove(i);
            }
        }
    }

    private static int number(String text) {
        return text.matches("\\d{1,9}") ? Integer.parseInt(text) : 0;
    }
}
