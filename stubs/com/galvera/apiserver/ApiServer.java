package com.galvera.apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the product's API server, which can't be had here: a small HTTP server on
 * 127.0.0.1 (ephemeral port) that answers the endpoints the SDK calls from what it is sent and
 * from the data it holds (its "database", which a test fills through the add... methods).
 *
 * pointSdkAtMe() sets the k...URLKey values that config.Config.getConfigValue reads from system
 * properties, so the SDK's requests come here; the URLs written in Config stay as they are.
 *
 * URL spaces (one per host of the real service):
 *   /api/  kGalveraAPIURLKey     android/settings, me, me/connections, users, videos/ID,
 *                                sessions, sessions/ID/files?identifier=X (resumable PUT with Content-Range)
 *   /app/  kGalveraAppAPIURLKey  abtest/tests, abtest/tests/ID/selections|conversions, api/prefetch,
 *                                verified, connect/verify/reset, apiv2/auth/oauth/access_token (JSON or form body;
 *                                grant_type password or authorization_code, see issueCode)
 *                                search?type=video&id=ID&limit=N (the other videos), me/likes/ID (PUT/DELETE)
 *   /events/ kGalveraAnalyticsBaseWebUrlKey  any event path (event/init, event/sdk, ...)
 *   /web/  kGalveraBaseWebUrlKey (only with pointWebUrlAtMe)  view (POST {"video_id"})
 *   /files/  the prefetched files the manifest names
 */
public final class ApiServer {
    /** A request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;
        public final String authorization;
        public final String contentRange;
        public final byte[] raw;

        Request(String method, String path, Map<String, String> query, byte[] raw, String authorization,
                String contentRange) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.raw = raw;
            this.body = new String(raw, StandardCharsets.UTF_8);
            this.authorization = authorization;
            this.contentRange = contentRange;
        }
    }

    private static final String[] URL_KEYS = {
        "kGalveraAPIURLKey", "kGalveraAppAPIURLKey", "kGalveraAnalyticsBaseWebUrlKey", "kGalveraAccessTokenURLKey",
        "kGalveraBaseWebUrlKey"
    };

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    // The server's data
    private final Map<String, Object> deviceSettings = new LinkedHashMap<String, Object>();
    private final Map<String, String[]> tests = new LinkedHashMap<String, String[]>();
    private final Map<String, String> winners = new HashMap<String, String>();
    private final Map<String, String[]> files = new LinkedHashMap<String, String[]>();
    private final Map<String, JSONObject> videos = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
    private final Map<String, ByteArrayOutputStream> received = new HashMap<String, ByteArrayOutputStream>();
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String[]> passwords = new HashMap<String, String[]>();
    private final Map<String, JSONArray> connections = new HashMap<String, JSONArray>();
    private final Map<String, Integer> failures = new HashMap<String, Integer>();
    private final List<String> brokenJson = new ArrayList<String>();
    private String clientId;
    private String clientSecret;
    private int nextId = 1;
    private volatile long uploadAnswerDelay = 0;

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the SDK's k...URLKey values at this server (see config.Config.getConfigValue). */
    public ApiServer pointSdkAtMe() {
        System.setProperty("kGalveraAPIURLKey", url() + "/api/");
        System.setProperty("kGalveraAppAPIURLKey", url() + "/app/");
        System.setProperty("kGalveraAnalyticsBaseWebUrlKey", url() + "/events");
        System.setProperty("kGalveraAccessTokenURLKey", url() + "/app/apiv2/auth/oauth/access_token");
        return this;
    }

    /**
     * Also points kGalveraBaseWebUrlKey (the web app's site) here, for the calls the SDK makes to
     * it (POST /web/view). Pages of the web app itself are not served.
     */
    public ApiServer pointWebUrlAtMe() {
        System.setProperty("kGalveraBaseWebUrlKey", url() + "/web");
        return this;
    }

    public void stop() {
        for (String key : URL_KEYS) {
            System.clearProperty(key);
        }
        server.stop(0);
    }

    // ---- the server's data, as a test sets it up ----

    public void putSetting(String key, Object value) {
        synchronized (this) {
            deviceSettings.put(key, value);
        }
    }

    public synchronized void addTest(String id, String... alternatives) {
        tests.put(id, alternatives);
    }

    public synchronized void setWinner(String testId, String alternative) {
        winners.put(testId, alternative);
    }

    public synchronized void addFile(String key, String mimeType, String content) {
        files.put(key, new String[] {mimeType, content});
    }

    public synchronized void addVideo(JSONObject video) throws JSONException {
        videos.put(String.valueOf(video.getInt("id")), video);
    }

    public synchronized void setClient(String id, String secret) {
        clientId = id;
        clientSecret = secret;
    }

    /** A user who signs in with a password. */
    public synchronized void addAccount(String username, String password) throws JSONException {
        JSONObject user = newUser(username);
        passwords.put(username, new String[] {password, String.valueOf(user.getInt("id"))});
    }

    /** A one-use authorization code for a user added with addAccount, as its sign-in page would give. */
    public synchronized String issueCode(String username) {
        String code = UUID.randomUUID().toString();
        codes.put(code, username);
        return code;
    }

    /** A fresh access token of a user added with addAccount. */
    public synchronized String tokenOf(String username) {
        return issueToken(username);
    }

    public synchronized void addConnection(String username, String service) throws JSONException {
        connections.get(username).put(new JSONObject().put("service", service));
    }

    /** Uploaded file parts are answered only after millis, as a slow link would take. */
    public void slowUploads(long millis) {
        uploadAnswerDelay = millis;
    }

    /** The next count requests whose path starts with pathPrefix get status (a server error). */
    public synchronized void fail(String pathPrefix, int status, int count) {
        failures.put(pathPrefix + " " + status, count);
    }

    /** Answers to paths starting with pathPrefix are cut short, so they are not valid JSON. */
    public synchronized void breakJson(String pathPrefix) {
        brokenJson.add(pathPrefix);
    }

    // ---- what the server was sent ----

    /** The bytes kept for one file of an upload session, or null when none arrived. */
    public synchronized byte[] uploaded(String sessionId, String identifier) {
        ByteArrayOutputStream kept = received.get(sessionId + "/" + identifier);
        return kept == null ? null : kept.toByteArray();
    }

    public List<Request> requests(String pathPrefix) {
        List<Request> out = new ArrayList<Request>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.startsWith(pathPrefix)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    // ---- handling ----

    private JSONObject newUser(String username) throws JSONException {
        int id = nextId++;
        JSONObject user = new JSONObject().put("id", id).put("username", username)
            .put("permalink", "/" + username).put("video_count", 0).put("followers_count", 0);
        users.put(username, user);
        connections.put(username, new JSONArray());
        return user;
    }

    private String issueToken(String username) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, username);
        return token;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        byte[] raw = read(ex.getRequestBody());
        String body = new String(raw, StandardCharsets.UTF_8);
        if (body.length() > 0 && ex.getRequestHeaders().getFirst("Content-Type") != null
                && ex.getRequestHeaders().getFirst("Content-Type").startsWith("application/x-www-form-urlencoded")) {
            query.putAll(parseQuery(body));
        }
        Request req = new Request(ex.getRequestMethod(), path, query, raw, ex.getRequestHeaders().getFirst("Authorization"),
            ex.getRequestHeaders().getFirst("Content-Range"));
        requests.add(req);
        if (uploadAnswerDelay > 0 && path.endsWith("/files") && raw.length > 0) {
            try {
                Thread.sleep(uploadAnswerDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        int status;
        String answer;
        String type = "application/json";
        synchronized (this) {
            Integer injected = injectedFailure(path);
            if (injected != null) {
                status = injected;
                answer = "{\"error\":\"Server error " + injected + "\"}";
            } else {
                String[] result;
                try {
                    result = route(req);
                } catch (JSONException e) {
                    result = new String[] {"400", "{\"error\":\"Bad request: " + e.getMessage().replace("\"", "'") + "\"}"};
                }
                status = Integer.parseInt(result[0]);
                answer = result[1];
                if (result.length > 2) {
                    type = result[2];
                }
                if (result.length > 3 && result[3] != null) {
                    ex.getResponseHeaders().set("Range", result[3]);
                }
                for (String prefix : brokenJson) {
                    if (path.startsWith(prefix)) {
                        answer = answer.substring(0, answer.length() / 2);
                    }
                }
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
        ex.close();
    }

    private Integer injectedFailure(String path) {
        for (Map.Entry<String, Integer> e : failures.entrySet()) {
            String[] k = e.getKey().split(" ");
            if (path.startsWith(k[0]) && e.getValue() > 0) {
                e.setValue(e.getValue() - 1);
                return Integer.valueOf(k[1]);
            }
        }
        return null;
    }

    private String[] ok(Object json) {
        return new String[] {"200", json.toString()};
    }

    private String[] error(int status, String message) {
        return new String[] {String.valueOf(status), "{\"error\":\"" + message + "\"}"};
    }

    private String userOf(Request req) {
        String token = req.query.get("access_token");
        if (token == null && req.authorization != null && req.authorization.startsWith("Bearer ")) {
            token = req.authorization.substring(7);
        }
        return token == null ? null : tokens.get(token);
    }

    private String[] route(Request r) throws JSONException {
        String p = r.path;
        if (p.startsWith("/events/")) {
            // Event batches are kept as sent (see requests("/events/")).
            new JSONObject(r.body);
            return ok(new JSONObject().put("status", "ok"));
        }
        if (p.equals("/api/android/settings") && r.method.equals("POST")) {
            JSONObject device = new JSONObject(r.body);
            JSONObject settings = new JSONObject();
            for (Map.Entry<String, Object> e : deviceSettings.entrySet()) {
                settings.put(e.getKey(), e.getValue());
            }
            settings.put("debug", "Settings for " + device.optString("ro.product.model") + " (build "
                + device.optString("build") + ", sdk " + device.optInt("ro.build.version.sdk") + ")");
            return ok(settings);
        }
        if (p.equals("/api/me")) {
            String user = userOf(r);
            return user == null ? error(401, "invalid_token") : ok(users.get(user));
        }
        if (p.equals("/api/me/connections")) {
            String user = userOf(r);
            if (user == null) {
                return error(401, "invalid_token");
            }
            if (r.method.equals("POST")) {
                // Where the user goes to connect the service; it comes back to redirect_uri.
                JSONObject connect = new JSONObject(r.body);
                return ok(new JSONObject().put("authorize_url", url() + "/connect/" + connect.getString("service")
                    + "?redirect_uri=" + java.net.URLEncoder.encode(connect.optString("redirect_uri"), StandardCharsets.UTF_8)));
            }
            return ok(connections.get(user));
        }
        if (p.equals("/api/users") && r.method.equals("POST")) {
            String identifier = new JSONObject(r.body).getString("identifier");
            if (users.containsKey(identifier)) {
                return error(409, "User exists");
            }
            return new String[] {"201", newUser(identifier).toString()};
        }
        if (p.startsWith("/api/videos/") && r.method.equals("GET")) {
            JSONObject video = videos.get(p.substring("/api/videos/".length()));
            return video == null ? error(404, "Video not found") : ok(video);
        }
        if (p.equals("/api/search") && "video".equals(r.query.get("type"))) {
            JSONArray out = new JSONArray();
            int limit = r.query.containsKey("limit") ? Integer.parseInt(r.query.get("limit")) : 10;
            for (Map.Entry<String, JSONObject> v : videos.entrySet()) {
                if (out.length() < limit && !v.getKey().equals(r.query.get("id"))) {
                    out.put(v.getValue());
                }
            }
            return ok(out);
        }
        if (p.startsWith("/api/me/likes/") && (r.method.equals("PUT") || r.method.equals("DELETE"))) {
            String user = userOf(r);
            JSONObject video = videos.get(p.substring("/api/me/likes/".length()));
            if (user == null) {
                return error(401, "invalid_token");
            }
            if (video == null) {
                return error(404, "Video not found");
            }
            JSONArray likers = video.optJSONArray("liked_by");
            JSONArray now = new JSONArray();
            for (int i = 0; likers != null && i < likers.length(); i++) {
                if (!likers.getString(i).equals(user)) {
                    now.put(likers.getString(i));
                }
            }
            if (r.method.equals("PUT")) {
                now.put(user);
            }
            video.put("liked_by", now).put("likes_count", now.length());
            return ok(new JSONObject().put("video_id", video.getInt("id")).put("likes_count", now.length()));
        }
        if (p.equals("/web/view") && r.method.equals("POST")) {
            JSONObject video = videos.get(String.valueOf(new JSONObject(r.body).get("video_id")));
            if (video == null) {
                return error(404, "Video not found");
            }
            video.put("views_count", video.optInt("views_count") + 1);
            return ok(new JSONObject().put("video_id", video.getInt("id")).put("views_count", video.getInt("views_count")));
        }
        if (p.equals("/api/sessions") && r.method.equals("POST")) {
            JSONObject session = new JSONObject(r.body);
            String id = session.getString("id");
            // Each upload session makes the video it will hold.
            JSONObject video = new JSONObject().put("id", nextId++).put("session", id);
            videos.put(String.valueOf(video.getInt("id")), video);
            session.put("status", "created").put("upload_url", "/sessions/" + id + "/files").put("video", video);
            sessions.put(id, session);
            return new String[] {"201", session.toString()};
        }
        if (p.matches("/api/sessions/[^/]+/files") && r.method.equals("PUT")) {
            JSONObject session = sessions.get(p.split("/")[3]);
            String identifier = r.query.get("identifier");
            if (session == null || identifier == null) {
                return error(404, "Session not found");
            }
            String key = session.getString("id") + "/" + identifier;
            ByteArrayOutputStream kept = received.get(key);
            if (kept == null) {
                kept = new ByteArrayOutputStream();
                received.put(key, kept);
            }
            int total;
            if (r.contentRange != null) {
                // "bytes */N" asks how much is kept; "bytes a-b/N" sends the part from offset a on.
                String[] range = r.contentRange.substring("bytes ".length()).split("/");
                total = Integer.parseInt(range[1]);
                if (!range[0].equals("*")) {
                    if (Integer.parseInt(range[0].split("-")[0]) != kept.size()) {
                        return error(416, "Range does not continue the kept bytes");
                    }
                    kept.write(r.raw, 0, r.raw.length);
                }
            } else {
                // The whole file in one body.
                kept.reset();
                kept.write(r.raw, 0, r.raw.length);
                total = kept.size();
            }
            int have = kept.size();
            if (have >= total) {
                return ok(new JSONObject().put("session", session.getString("id")).put("identifier", identifier)
                    .put("size", have));
            }
            return new String[] {"308", "", "text/plain", have > 0 ? "0-" + (have - 1) : null};
        }
        if (p.equals("/app/abtest/tests") && r.method.equals("GET")) {
            String identity = r.query.get("identity");
            JSONArray out = new JSONArray();
            for (Map.Entry<String, String[]> t : tests.entrySet()) {
                String[] alts = t.getValue();
                // Each identity lands in one alternative of each test, the same one every time.
                int slot = Math.floorMod((identity + "/" + t.getKey()).hashCode(), alts.length);
                JSONObject test = new JSONObject().put("id", t.getKey()).put("selection", alts[slot]);
                if (winners.containsKey(t.getKey())) {
                    test.put("winner", winners.get(t.getKey()));
                }
                out.put(test);
            }
            return ok(out);
        }
        if (p.matches("/app/abtest/tests/[^/]+/(selections|conversions)") && r.method.equals("POST")) {
            String id = p.split("/")[4];
            if (!tests.containsKey(id)) {
                return error(404, "Test not found");
            }
            new JSONObject(r.body).getString("identity");
            return new String[] {"201", new JSONObject().put("test", id).toString()};
        }
        if (p.equals("/app/api/prefetch")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String[]> f : files.entrySet()) {
                list.put(new JSONObject().put("k", f.getKey()).put("f", f.getKey()).put("mt", f.getValue()[0])
                    .put("md5", md5(f.getValue()[1])));
            }
            return ok(new JSONObject().put("b", url() + "/files/").put("v", r.query.get("v")).put("f", list));
        }
        if (p.startsWith("/files/")) {
            String[] f = files.get(p.substring("/files/".length()));
            return f == null ? error(404, "No such file") : new String[] {"200", f[1], f[0]};
        }
        if (p.equals("/app/verified")) {
            JSONObject user = users.get(r.query.get("identifier"));
            if (user == null) {
                return error(404, "Not verified");
            }
            return ok(new JSONObject().put("access_token", issueToken(r.query.get("identifier"))));
        }
        if (p.equals("/app/connect/verify/reset")) {
            return ok(new JSONObject().put("identifier", r.query.get("identifier")));
        }
        if (p.equals("/app/apiv2/auth/oauth/access_token") && r.method.equals("POST")) {
            JSONObject grant = r.body.startsWith("{") ? new JSONObject(r.body) : new JSONObject(r.query);
            if (clientId != null && (!clientId.equals(grant.optString("client_id"))
                    || !clientSecret.equals(grant.optString("client_secret")))) {
                return error(401, "invalid_client");
            }
            String username;
            if ("authorization_code".equals(grant.optString("grant_type"))) {
                username = codes.remove(grant.optString("code"));
                if (username == null) {
                    return error(400, "invalid_grant");
                }
            } else if ("password".equals(grant.optString("grant_type"))) {
                String[] account = passwords.get(grant.optString("username"));
                if (account == null || !account[0].equals(grant.optString("password"))) {
                    return error(401, "invalid_grant");
                }
                username = grant.getString("username");
            } else {
                return error(400, "unsupported_grant_type");
            }
            return ok(new JSONObject().put("access_token", issueToken(username))
                .put("token_type", "bearer").put("scope", "basic"));
        }
        return error(404, "No route for " + r.method + " " + p);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (raw == null || raw.length() == 0) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n != -1; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static String md5(String content) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
