// Stand-in for the app's API server (not to be had here): a small working server on this machine, state in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Answers the endpoints of the app's ApiService with the envelope {code, data, msg} (code 0 = success); a missing or
 * unknown token ("Authorization: Bearer TOKEN") gets HTTP 401 with code 2. Tests start it with {@link #ensureStarted()}
 * and steer it only through the static calls below, which go over HTTP so that any class loader reaches the one server.
 */
public final class BackendServer {
    private static final String PORT_PROPERTY = "stubserver.port";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final Store store;

    private BackendServer(String base) {
        store = new Store(base);
    }

    /** Starts the server once per JVM and points app.api.host / app.h5.host at it; returns its base URL. */
    public static synchronized String ensureStarted() {
        if (System.getProperty(PORT_PROPERTY) == null) {
            try {
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
                BackendServer server = new BackendServer(base);
                http.createContext("/", server::handle);
                http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stubserver");
                    t.setDaemon(true);
                    return t;
                }));
                http.start();
                System.setProperty(PORT_PROPERTY, String.valueOf(http.getAddress().getPort()));
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        String base = "http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + "/";
        System.setProperty("app.api.host", base);
        System.setProperty("app.h5.host", base + "h5");
        return base;
    }

    /** Test-only: marks an order paid (null = the latest order); returns whether there was one to mark. */
    public static boolean markOrderPaid(String orderNo) {
        return "true".equals(testCall("pay", orderNo == null ? "" : "orderNo=" + orderNo));
    }

    /** Test-only: the viewType that payPopList reports from now on (0 = audit mode). */
    public static void setPayPopViewType(int viewType) {
        testCall("config", "viewType=" + viewType);
    }

    /** Test-only: the telnumType that login reports from now on (0 = the app checks the phone binding). */
    public static void setTelnumType(int telnumType) {
        testCall("config", "telnumType=" + telnumType);
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(ensureStarted());
        Thread.currentThread().join();
    }

    private static String testCall(String what, String query) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(ensureStarted() + "__test/" + what + "?" + query).openConnection();
            c.setRequestMethod("POST");
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", Store.PNG);
            } else if (path.startsWith("/files/")) {
                byte[] file = store.file(path.substring("/files/".length()));
                String type = URLConnection.guessContentTypeFromName(path);
                send(ex, file == null ? 404 : 200, type == null ? "application/octet-stream" : type, file == null ? new byte[0] : file);
            } else if (path.startsWith("/h5")) {
                send(ex, 200, "text/html; charset=utf-8", "<html><body>h5</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/__test/")) {
                String answer = path.endsWith("/pay") ? String.valueOf(store.markPaid(q.get("orderNo")))
                        : store.configure(q);
                send(ex, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, Object> parts = new HashMap<>();
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                JsonObject json = new JsonObject();
                if (type != null && type.startsWith("multipart/")) {
                    parts = Multipart.parse(body, type);
                } else if (body.length > 0) {
                    JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    json = e.isJsonObject() ? e.getAsJsonObject() : json;
                }
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
                Store.Answer a = store.answer(path, q, json, parts, token);
                JsonObject envelope = new JsonObject();
                envelope.addProperty("code", a.code);
                envelope.add("data", GSON.toJsonTree(a.data));
                envelope.addProperty("msg", a.msg);
                send(ex, a.code == 2 ? 401 : 200, "application/json; charset=utf-8",
                        GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** multipart/form-data: text parts as the raw strings sent, as a real server reads them; files as bytes. */
    static final class Multipart {
        static final class FilePart {
            final String fileName;
            final byte[] bytes;

            FilePart(String fileName, byte[] bytes) {
                this.fileName = fileName;
                this.bytes = bytes;
            }
        }

        static Map<String, Object> parse(byte[] body, String contentType) {
            Map<String, Object> parts = new HashMap<>();
            String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            byte[] sep = boundary.getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, sep, 0);
            while (pos >= 0) {
                int start = pos + sep.length + 2;
                int next = indexOf(body, sep, start);
                if (next < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                content.write(body, headerEnd + 4, next - 2 - (headerEnd + 4));
                String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=")) {
                    parts.put(name, new FilePart(headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), content.toByteArray()));
                } else {
                    parts.put(name, new String(content.toByteArray(), StandardCharsets.UTF_8));
                }
                pos = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
