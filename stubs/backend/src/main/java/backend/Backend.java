// Part of the backend stand-in (stubs/backend, see Backend.java and the README).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The backend stand-in: the server the app talks to, for runs on this machine. REST calls under
 * /api/v2/ on HTTP, uploads served back under /files/, logos under /logos/, and the chat socket
 * (ChatSocket), all on 127.0.0.1 only. State lives in memory, seeded from the data files
 * (data/*.json, whose top-level sections are merged).
 * Usage: java -jar backend.jar [dataDir] (ports: -Dbackend.port=8089, -Dbackend.wsport=8090).
 */
public final class Backend {
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** A form-encoded or multipart request: its text fields and its files. */
    public static final class Request {
        public final String path;
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, Upload> files = new HashMap<>();

        Request(String path) {
            this.path = path;
        }

        /** The field's value, "" when it was not sent. */
        public String field(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }
    }

    public static final class Upload {
        public final String fileName;
        public final byte[] data;

        Upload(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(JSONObject body) {
            return json(200, body);
        }

        public static Reply json(int status, JSONObject body) {
            return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply html(String body) {
            return new Reply(200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply ok(String message) {
            return json(new JSONObject().put("success", true).put("message", message));
        }

        public static Reply refuse(String message) {
            return json(new JSONObject().put("success", false).put("message", message));
        }
    }

    public final Store store;
    public final String baseUrl;
    public ChatSocket socket;
    final Path dataDir;
    final Path filesDir;
    private final Map<String, Handler> routes = new HashMap<>();

    public Backend(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        this.baseUrl = "http://127.0.0.1:" + port + "/";
        JSONObject seed = new JSONObject();
        try (java.util.stream.Stream<Path> files = Files.list(dataDir)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json")).sorted()::iterator) {
                JSONObject part = new JSONObject(Files.readString(file));
                for (String key : part.keySet()) {
                    seed.put(key, part.get(key));
                }
            }
        }
        this.store = new Store(seed);
        this.filesDir = Files.createTempDirectory("backend-files");
        // Seeded files (avatars) are served like uploads.
        if (Files.isDirectory(dataDir.resolve("files"))) {
            try (java.util.stream.Stream<Path> seeded = Files.list(dataDir.resolve("files"))) {
                for (Path file : (Iterable<Path>) seeded::iterator) {
                    Files.copy(file, filesDir.resolve(file.getFileName()));
                }
            }
        }
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Keeps an uploaded file and returns the name it is served under, below filesUrl(). */
    public synchronized String keep(Upload upload) throws IOException {
        String name = System.nanoTime() + "_" + Paths.get(upload.fileName).getFileName().toString().replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(filesDir.resolve(name), upload.data);
        return name;
    }

    public String filesUrl() {
        return baseUrl + "files/";
    }

    public String logosUrl() {
        return baseUrl + "logos/";
    }

    public static void main(String[] args) throws Exception {
        Path dataDir = Paths.get(args.length > 0 ? args[0] : "data");
        int port = Integer.getInteger("backend.port", 8089);
        int wsPort = Integer.getInteger("backend.wsport", 8090);
        Backend backend = new Backend(dataDir, port);
        backend.socket = new ChatSocket(backend, new InetSocketAddress("127.0.0.1", wsPort));
        new AccountApi(backend).register();
        new FeedApi(backend).register();
        new PayApi(backend).register();
        new ChatApi(backend).register();
        new GroupApi(backend).register();
        new MediaApi(backend).register();
        backend.socket.start();
        backend.serve(port);
        System.out.println("backend: http://127.0.0.1:" + port + "/api/v2/ ws://127.0.0.1:" + wsPort + "/");
    }

    void serve(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v2/", exchange -> answer(exchange, api(exchange)));
        server.createContext("/files/", exchange -> answer(exchange, file(filesDir, exchange.getRequestURI().getPath().substring(7))));
        server.createContext("/logos/", exchange -> answer(exchange, file(dataDir.resolve("logos"), exchange.getRequestURI().getPath().substring(7))));
        server.start();
    }

    private Reply api(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath().substring("/api/v2/".length());
        Handler handler = routes.get(path);
        if (handler == null) {
            return Reply.json(404, new JSONObject().put("success", false).put("message", "Unknown call " + path));
        }
        try {
            Request request = parse(path, exchange);
            synchronized (store) {
                return handler.handle(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Reply.json(500, new JSONObject().put("success", false).put("message", String.valueOf(e.getMessage())));
        }
    }

    private static Reply file(Path dir, String name) throws IOException {
        Path file = dir.resolve(name).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        String type = Files.probeContentType(file);
        return new Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    private static void answer(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static Request parse(String path, HttpExchange exchange) throws IOException {
        Request request = new Request(path);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (exchange.getRequestURI().getRawQuery() != null) {
            parseForm(exchange.getRequestURI().getRawQuery(), request);
        }
        if (type != null && type.startsWith("multipart/")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), request);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), request);
        }
        return request;
    }

    private static void parseForm(String form, Request request) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            request.fields.put(key, value);
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                request.files.put(name, new Upload(fileName, content));
            } else if (name != null) {
                request.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
