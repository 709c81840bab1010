// Part of the backend stand-in (stubs/backend, see Backend.java and the README).
package backend;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * The chat socket: every frame is {"cmd": ..., "data": {...}}. "init" binds the connection to
 * data.userID; other commands are answered by the handlers the chat parts register.
 */
public final class ChatSocket extends WebSocketServer {
    public interface Command {
        void handle(WebSocket connection, String userId, JSONObject data) throws Exception;
    }

    private final Backend backend;
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<WebSocket, String> users = new HashMap<>();

    ChatSocket(Backend backend, InetSocketAddress address) {
        super(address);
        this.backend = backend;
        setReuseAddr(true);
    }

    public void command(String cmd, Command handler) {
        commands.put(cmd, handler);
    }

    /** Sends a frame to every connection of that user. */
    public void push(String userId, JSONObject frame) {
        for (Map.Entry<WebSocket, String> entry : users.entrySet()) {
            if (entry.getValue().equals(userId) && entry.getKey().isOpen()) {
                entry.getKey().send(frame.toString());
            }
        }
    }

    public static JSONObject frame(String cmd) {
        return new JSONObject().put("cmd", cmd);
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        synchronized (backend.store) {
            users.remove(connection);
        }
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        synchronized (backend.store) {
            try {
                JSONObject frame = new JSONObject(message);
                String cmd = frame.optString("cmd");
                JSONObject data = frame.optJSONObject("data") == null ? new JSONObject() : frame.getJSONObject("data");
                if (cmd.equals("init")) {
                    users.put(connection, data.optString("userID"));
                    connection.send(frame("init").put("success", true).toString());
                } else if (commands.containsKey(cmd)) {
                    commands.get(cmd).handle(connection, users.getOrDefault(connection, ""), data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
