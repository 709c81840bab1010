// Part of the backend stand-in (stubs/backend, see Backend.java and the README).
package backend;

import backend.Backend.Reply;
import backend.Backend.Upload;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The feed: tapes (posts) newest first in pages, new tapes with their file, likes and comments.
 * The seed tapes' media are in data/files/, served with the uploads.
 */
final class FeedApi {
    private static final int PAGE_SIZE = 10;
    private final Backend backend;
    private final Store store;

    FeedApi(Backend backend) {
        this.backend = backend;
        this.store = backend.store;
    }

    void register() {
        backend.route("get/tapes", request -> {
            JSONObject user = store.signedIn(request.field("customerID"), request.field("unique"));
            if (user == null) {
                return Reply.refuse("Пользователь не найден");
            }
            int page = request.field("page").isEmpty() ? 1 : Integer.parseInt(request.field("page"));
            JSONArray tapes = store.list("tapes");
            JSONArray result = new JSONArray();
            for (int i = tapes.length() - 1 - (page - 1) * PAGE_SIZE; i >= 0 && result.length() < PAGE_SIZE; i--) {
                result.put(item(tapes.getJSONObject(i), user.getString("ID")));
            }
            return Reply.json(new JSONObject().put("success", true).put("result", result)
                    .put("mediaURL", backend.filesUrl()).put("frameURL", backend.filesUrl())
                    .put("avatarURL", backend.filesUrl()).put("defaultAvatar", "noava.png"));
        });
        backend.route("tape/add", request -> {
            JSONObject user = store.signedIn(request.field("customerID"), request.field("unique"));
            Upload file = request.files.get("file");
            if (user == null || file == null) {
                return Reply.refuse(user == null ? "Пользователь не найден" : "Файл не получен");
            }
            String name = backend.keep(file);
            boolean image = name.toLowerCase().matches(".*\\.(png|jpe?g|gif|webp|bmp)");
            JSONObject tape = new JSONObject().put("id", String.valueOf(store.nextId("tapes", "id")))
                    .put("customerID", user.getString("ID")).put("type", image ? "image" : "video").put("media", name)
                    .put("title", request.field("title")).put("description", request.field("description"))
                    .put("created", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")))
                    .put("likes", new JSONArray()).put("comments", new JSONArray());
            if (!image) {
                tape.put("frame", "frame.png");
            }
            store.list("tapes").put(tape);
            return Reply.ok("Запись добавлена");
        });
        backend.route("tape/like", request -> {
            JSONObject user = store.signedIn(request.field("customerID"), request.field("unique"));
            JSONObject tape = tape(request.field("tapeID"));
            if (user == null || tape == null) {
                return Reply.refuse(user == null ? "Пользователь не найден" : "Запись не найдена");
            }
            JSONArray likes = tape.getJSONArray("likes");
            int at = likes.toList().indexOf(user.getString("ID"));
            if (at >= 0) {
                likes.remove(at);
            } else {
                likes.put(user.getString("ID"));
            }
            return Reply.json(new JSONObject().put("success", true)
                    .put("result", new JSONObject().put("myLike", at < 0).put("likesCount", likes.length())));
        });
        backend.route("tape/comment/add", request -> {
            JSONObject user = store.signedIn(request.field("customerID"), request.field("unique"));
            JSONObject tape = tape(request.field("tapeID"));
            if (user == null || tape == null) {
                return Reply.refuse(user == null ? "Пользователь не найден" : "Запись не найдена");
            }
            if (request.field("comment").length() < 3) {
                return Reply.refuse("Слишком короткий коментарий");
            }
            tape.getJSONArray("comments").put(new JSONObject().put("customerID", user.getString("ID")).put("comment", request.field("comment")));
            return Reply.ok("Коментарий добавлен");
        });
    }

    private JSONObject tape(String id) {
        JSONArray tapes = store.list("tapes");
        for (int i = 0; i < tapes.length(); i++) {
            if (tapes.getJSONObject(i).getString("id").equals(id)) {
                return tapes.getJSONObject(i);
            }
        }
        return null;
    }

    /** A user as the feed shows one: name, and avatar when there is one. */
    private JSONObject person(String id) {
        JSONObject user = store.userById(id);
        JSONObject person = new JSONObject().put("name", user == null ? "" : user.getString("name"));
        if (user != null && !user.optString("avatar").isEmpty()) {
            person.put("avatar", user.getString("avatar"));
        }
        return person;
    }

    private JSONObject item(JSONObject tape, String viewer) {
        JSONArray likes = new JSONArray();
        for (Object id : tape.getJSONArray("likes")) {
            likes.put(person((String) id));
        }
        JSONArray comments = new JSONArray();
        for (Object comment : tape.getJSONArray("comments")) {
            comments.put(person(((JSONObject) comment).getString("customerID")).put("comment", ((JSONObject) comment).getString("comment")));
        }
        JSONObject item = person(tape.getString("customerID")).put("id", Integer.parseInt(tape.getString("id")));
        for (String key : new String[]{"type", "media", "frame", "title", "description", "created"}) {
            item.putOpt(key, tape.opt(key));
        }
        return item.put("likesCount", likes.length()).put("commentsCount", comments.length())
                .put("myLike", tape.getJSONArray("likes").toList().contains(viewer))
                .put("likes", likes).put("comments", comments);
    }
}
