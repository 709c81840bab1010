// Part of the backend stand-in (stubs/backend, see Backend.java and the README).
package backend;

import backend.Backend.Reply;
import backend.Backend.Upload;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Media in chats: "upload" keeps a file and names where it is served; a sent text
 * "[TAG]body[/TAG]" is stored as type + bare message (IMG → image, other tags lower-cased).
 */
final class MediaApi {
    private static final Pattern TAGGED = Pattern.compile("(?s)\\[(IMG|MEDIA|AUDIO|GEOPOINT|CONTACT|MONEY|STICKER|DOC|EXCEL|PDF|TXT)\\](.*)\\[/\\1\\]");

    private final Backend backend;

    MediaApi(Backend backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("upload", request -> {
            JSONObject me = backend.store.signedIn(request.field("customerID"), request.field("unique"));
            Upload file = request.files.get("file");
            if (me == null) {
                return Reply.refuse("Пользователь не найден");
            }
            if (file == null || file.data.length == 0) {
                return Reply.refuse("Файл не получен");
            }
            return Reply.json(new JSONObject().put("success", true).put("message", "")
                    .put("result", new JSONObject().put("mediaURL", backend.filesUrl()).put("fileName", backend.keep(file))));
        });
    }

    /** Puts the text's type and bare message into the stored message. */
    static void typed(JSONObject message, String text) {
        Matcher m = TAGGED.matcher(text);
        boolean tagged = m.matches();
        message.put("type", !tagged ? "message" : m.group(1).equals("IMG") ? "image" : m.group(1).toLowerCase())
                .put("message", tagged ? m.group(2) : text);
    }
}
