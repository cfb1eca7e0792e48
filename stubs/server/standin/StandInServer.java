/*
 * Stand-in for the app's own REST server (the "*.imybest" backend that AppData.REST and the web
 * views talk to at AppData.URLs.URL_API) and for the EaseMob chat service, which the EaseMob
 * stand-in reaches through the relay endpoints under /easemob/. Test scope only.
 *
 * A small HTTP server (com.sun.net.httpserver + gson) bound to 127.0.0.1. It keeps all state in
 * memory while it runs (Store), starting from seed.json (topics, nutritionists, FAQ, the first
 * version record, page texts); every reply is computed from that state (Api).
 * Run alone: java -Dport=8080 -cp <classes>:<gson.jar> standin.StandInServer
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One endpoint: returns the body of a success envelope, or a Raw reply. */
    interface Handler { Object handle(Req r) throws Exception; }

    /** A failed Result: code != 0 with a message (401 = login no longer valid). */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
        Fail(String msg) { this(1, msg); }
    }

    /** A reply sent as it is (HTML page, photo, bare JSON). */
    static class Raw {
        final int status; final String type; final byte[] bytes;
        Raw(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }
        static Raw json(Object o) { return new Raw(200, "application/json; charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8)); }
        static Raw html(int status, String html) { return new Raw(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8)); }
    }

    /** An uploaded file part. */
    static class Part {
        final String name, filename; final byte[] data;
        Part(String name, String filename, byte[] data) { this.name = name; this.filename = filename; this.data = data; }
    }

    /** A parsed request: query params, form/multipart text fields, file parts. */
    static class Req {
        String path, host, accept;
        final Map<String, String> query = new HashMap<>(), fields = new HashMap<>();
        final List<Part> files = new ArrayList<>();

        String param(String name) {
            String v = fields.get(name);
            return v != null ? v : query.get(name);
        }
        String param(String name, String def) { String v = param(name); return v == null ? def : v; }
        double doubleParam(String name) {
            String v = param(name);
            if (v == null || v.trim().isEmpty() || v.equals("null")) return 0;
            try { return Double.parseDouble(v.trim()); } catch (NumberFormatException e) { throw new Fail("参数格式不正确：" + name); }
        }
        int intParam(String name) { return (int) doubleParam(name); }
        float floatParam(String name) { return (float) doubleParam(name); }
        long longParam(String name) {
            String v = param(name);
            try { return v == null ? 0 : Long.parseLong(v.trim()); } catch (NumberFormatException e) { return (long) doubleParam(name); }
        }
        List<Part> files(String name) {
            List<Part> out = new ArrayList<>();
            for (Part p : files) if (p.name.equals(name) && p.data.length > 0) out.add(p);
            return out;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    final Store store;
    final Map<String, Handler> routes = new HashMap<>();

    private StandInServer(int port) throws IOException {
        store = new Store();
        Api.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::serve);
    }

    /** Starts on the given port (0 = a free one), bound to 127.0.0.1. */
    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static StandInServer shared;

    /** The one server of this JVM that the tests and the start share (started on a free port). */
    public static synchronized StandInServer shared() {
        if (shared == null) shared = start(0);
        return shared;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last verification code issued for a phone number (also logged to stdout), or null. */
    public String lastVerifyCode(String phone) {
        synchronized (store) { return store.lastCodes.get(phone); }
    }

    /** Adds an admin reply to a user's feedback (shown by getfeedBackByUserId). */
    public void replyFeedback(int userId, String content) {
        synchronized (store) { store.replyFeedback(userId, content); }
    }

    /** Posts a system notice to one user (0 = everybody). */
    public void notice(int userId, String title, String content) {
        synchronized (store) { store.notice(userId, title, content); }
    }

    /** Ends every login session: the next call with an old authenticationId gets code 401. */
    public void expireSessions() {
        synchronized (store) { store.sessions.clear(); }
    }

    /** Moves the server's clock forward (task cycles, challenges and rankings follow it). */
    public void advanceClock(long ms) {
        synchronized (store) { store.clockOffset += ms; }
    }

    /** Publishes an app version: /app/version.imybest offers it from now on (download at /download/weight-NAME.apk). */
    public void publishVersion(int version, String versionName, boolean force, String content) {
        synchronized (store) {
            com.google.gson.JsonObject v = store.seed.getAsJsonObject("version");
            v.addProperty("version", version);
            v.addProperty("versionName", versionName);
            v.addProperty("force", force);
            v.addProperty("url", "/download/weight-" + versionName + ".apk");
            v.addProperty("content", content);
        }
    }

    public static void main(String[] args) {
        StandInServer s = start(Integer.getInteger("port", 8080));
        System.out.println("[standin] serving at " + s.url());
    }

    void route(String path, Handler h) { routes.put(path, h); }

    private void serve(HttpExchange ex) throws IOException {
        Raw out;
        try {
            Req r = parse(ex);
            Handler h = routes.get(r.path);
            Object body;
            synchronized (store) {
                body = h != null ? h.handle(r) : store.file(r.path);
            }
            out = body instanceof Raw ? (Raw) body : Raw.json(envelope(0, "", body));
        } catch (Fail f) {
            out = Raw.json(envelope(f.code, f.getMessage(), null));
        } catch (Exception e) {
            e.printStackTrace();
            out = new Raw(500, "application/json; charset=UTF-8",
                    GSON.toJson(envelope(500, "服务器错误：" + e, null)).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", out.type);
        ex.sendResponseHeaders(out.status, out.bytes.length == 0 ? -1 : out.bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out.bytes);
        }
    }

    static Map<String, Object> envelope(int code, String msg, Object body) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("errorMsg", msg);
        if (body != null) m.put("body", body);
        return m;
    }

    // ---- request parsing ----

    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.path = ex.getRequestURI().getPath();
        r.host = ex.getRequestHeaders().getFirst("Host");
        r.accept = ex.getRequestHeaders().getFirst("Accept");
        decodeForm(ex.getRequestURI().getRawQuery(), r.query);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) return r;
        String lower = type.toLowerCase();
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(body, StandardCharsets.UTF_8), r.fields);
        } else if (lower.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) multipart(body, m.group(1), r);
        }
        return r;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void decodeForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** multipart/form-data: text parts become fields (JSON-encoded numbers/strings unwrapped), file parts go to files. */
    static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            int hEnd = indexOf(body, headEnd, start);
            if (next < 0 || hEnd < 0 || hEnd > next) break;
            String headers = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, hEnd + 4, Math.max(hEnd + 4, next - 2));
            Matcher n = NAME.matcher(headers), fn = FILENAME.matcher(headers);
            if (n.find()) {
                if (fn.find()) {
                    r.files.add(new Part(n.group(1), fn.group(1), data));
                } else {
                    String v = new String(data, StandardCharsets.UTF_8);
                    if (headers.toLowerCase().contains("application/json") && v.startsWith("\"")) v = GSON.fromJson(v, String.class);
                    r.fields.put(n.group(1), v);
                }
            }
            pos = next;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
