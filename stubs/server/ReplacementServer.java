// Stand-in: the replacement for the app's own servers (patcher, web log, API and file hosts), which can't be had.
// One JDK HTTP server on 127.0.0.1, in the JVM of the run or test that starts it. The app's host names stay as they
// are: start() points the JVM's HTTP proxy at this server, which answers by the request's host and path, from its
// data folder (stubs/server/data) and from what earlier requests changed.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReplacementServer {
    public final File data;
    /** Every request seen, as "METHOD http://host/path?query". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The "data" field of each web log upload, in arrival order. */
    public final List<JSONObject> webLogs = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** The user's balance, from the data folder: the bookshelf reads it and a charge raises it. */
    public int cash, point;
    /** Above 0: each book file goes out in pieces of this many bytes, 200 ms apart, as a slow network brings it. */
    public int bookPiece;
    /** Above 0: the network goes down at this byte of the next book file: that reply stalls there, and book files are refused (503) until this is 0 again. */
    public volatile int bookCut;
    /** The API clients' players, metas, events and counters. */
    final ApiClientRoutes api = new ApiClientRoutes();
    /** The pages' registered devices: device id to user. */
    final JSONObject devices = new JSONObject();
    /** The store's credited transaction ids. */
    final Set<String> credited = new HashSet<>();
    /** The notify server's subscriptions, by "appid/deviceuid". */
    final Map<String, Map<String, String>> subscriptions = new LinkedHashMap<>();
    private HttpServer http;
    private HttpsTunnel https;

    public ReplacementServer(File data) {
        this.data = data;
        try {
            JSONObject balance = readJson("balance.json");
            cash = balance.getInt("cash");
            point = balance.getInt("point");
        } catch (Exception e) {
            throw new IllegalStateException("no balance in " + data, e);
        }
    }

    /** Starts a server on the data folder (system property server.data, default stubs/server/data) and routes HTTP to it. */
    public static ReplacementServer start() throws IOException {
        ReplacementServer server = new ReplacementServer(new File(System.getProperty("server.data", "stubs/server/data")));
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.http.createContext("/", server::handle);
        server.http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.http.start();
        server.https = new HttpsTunnel(server.data, server::handle);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.http.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        return server;
    }

    public void stop() {
        bookCut = 0;
        http.stop(0);
        https.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A request as the routes see it: its host, method, path, query and form fields, headers and the caller's address. */
    public static final class Request {
        public final String host, method, path, remote;
        public final Map<String, String> params;
        public final com.sun.net.httpserver.Headers headers;

        Request(String host, String method, String path, Map<String, String> params, com.sun.net.httpserver.Headers headers, String remote) {
            this.host = host;
            this.remote = remote;
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
        }

        /** The app's API and web host, which answer the same. */
        boolean appHost() {
            return "api-server.example".equals(host) || "web-server.example".equals(host);
        }

        /** The login cookie "sid", or null. */
        String sid() {
            String cookie = " " + headers.getFirst("Cookie");
            int at = cookie.indexOf(" sid=");
            return at < 0 ? null : cookie.substring(at + 5).split(";")[0];
        }
    }

    public static final class Reply {
        final int code;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        int piece;
        int cut;

        public Reply(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        public Reply(int code, String body) {
            this(code, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.contains(":")) host = host.substring(0, host.indexOf(':'));
        String method = exchange.getRequestMethod();
        String path = uri.getRawPath();
        Map<String, String> params = parseForm(uri.getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length > 0) params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        requests.add(method + (exchange instanceof com.sun.net.httpserver.HttpsExchange ? " https://" : " http://") + host + path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
        Reply reply;
        try {
            reply = route(new Request(host, method, path, params, exchange.getRequestHeaders(), exchange.getRemoteAddress().getAddress().getHostAddress()));
        } catch (Exception e) {
            reply = new Reply(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0, n = reply.piece > 0 ? reply.piece : Math.max(1, reply.body.length); at < reply.body.length; at += n) {
                if (at > 0) try { Thread.sleep(200); } catch (InterruptedException e) { return; }
                if (reply.cut > 0 && at + n > reply.cut) {
                    out.write(reply.body, at, Math.max(0, reply.cut - at));
                    out.flush();
                    bookCut = -1;
                    while (bookCut != 0) try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                    return;
                }
                out.write(reply.body, at, Math.min(n, reply.body.length - at));
                out.flush();
            }
        }
    }

    /** Each area's routes answer the requests that are theirs, and null for the others. */
    Reply route(Request request) throws Exception {
        Reply reply = routePatcher(request);
        if (reply == null) reply = api.route(this, request);
        if (reply == null) reply = PageRoutes.route(this, request);
        if (reply == null) reply = ShelfRoutes.route(this, request);
        if (reply == null) reply = ViewerRoutes.route(this, request);
        if (reply == null) reply = StoreRoutes.route(this, request);
        if (reply == null) reply = NotifyRoutes.route(this, request);
        return reply != null ? reply : new Reply(404, "no route for " + request.method + " " + request.host + request.path);
    }

    /** The patcher's version and list data and files, the web log, and the app's badge and user-info requests. */
    private Reply routePatcher(Request request) throws Exception {
        String host = request.host, path = request.path;
        if ("fs.patcher.example".equals(host)) {
            if (path.startsWith("/app/version/")) return json(withChecksums(readJson("version.json")));
            if (path.startsWith("/files/")) return file(new File(data, path.substring(1)), request.headers.getFirst("Range"));
        }
        if ("weblog.example".equals(host) && path.equals("/q.php")) {
            webLogs.add(new JSONObject(request.params.get("data")));
            return new Reply(200, "ok");
        }
        if (request.appHost()) {
            if (path.equals("/api/badge_number")) return json(readJson("badges.json").put("succ", true).put("succCode", "badges"));
            if (path.equals("/api/user_info")) return json(userInfo());
        }
        return null;
    }

    /** The user's local pushes; a firetime "+N" is N minutes from now, in GMT as yyyyMMddHHmmss. */
    private JSONObject userInfo() throws Exception {
        JSONObject info = readJson("user_info.json");
        JSONArray pushes = info.getJSONArray("push");
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        for (int i = 0; i < pushes.length(); i++) {
            String fire = pushes.getJSONObject(i).getString("firetime");
            if (fire.startsWith("+")) {
                long at = System.currentTimeMillis() + Long.parseLong(fire.substring(1)) * 60000L;
                pushes.getJSONObject(i).put("firetime", format.format(new java.util.Date(at)));
            }
        }
        return new JSONObject().put("succ", true).put("user_info", info);
    }

    /** Fills each empty "checksum" beside a "url" of this server's files with that file's MD5, as the patcher checks it. */
    private Object withChecksums(Object node) throws Exception {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            String url = object.optString("url", "");
            String prefix = "http://fs.patcher.example/";
            if ("".equals(object.optString("checksum", null)) && url.startsWith(prefix)) {
                object.put("checksum", md5(Files.readAllBytes(new File(data, url.substring(prefix.length())).toPath())));
            }
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) withChecksums(object.get(keys.next()));
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) withChecksums(((JSONArray) node).get(i));
        }
        return node;
    }

    /** A file with Content-Length, or its tail as 206 for a "Range: bytes=N-" request. */
    public Reply file(File file, String range) throws IOException {
        return file.isFile() ? file(Files.readAllBytes(file.toPath()), range) : new Reply(404, "no file " + file.getName());
    }

    Reply file(byte[] all, String range) {
        if (range != null && range.startsWith("bytes=")) {
            int start = Integer.parseInt(range.substring(6, range.indexOf('-')));
            Reply reply = new Reply(206, java.util.Arrays.copyOfRange(all, Math.min(start, all.length), all.length));
            reply.headers.put("Content-Range", "bytes " + start + "-" + (all.length - 1) + "/" + all.length);
            return reply;
        }
        return new Reply(200, all);
    }

    public JSONObject readJson(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    public static Reply json(Object value) {
        Reply reply = new Reply(200, value.toString());
        reply.headers.put("Content-Type", "application/json; charset=utf-8");
        return reply;
    }

    public static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null) return form;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            form.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

}
