// Stands in for the app's REST backend (the app server api.geo-service.example and the account
// server account.cloudservice.example): an in-process HTTP server on a free loopback port that
// answers in the app's envelope {code, msg, data}, code 0 = ok. Errors go out with HTTP 400 (401
// for a bad token) and the error code in the envelope. Start it and run the app with
// -Dgeo.api.host=<baseUrl()>. Accounts, tokens and e-mail codes live in memory.
package com.cydalin.geo.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** A refused request: the HTTP status and the app's error code. */
    public static class ApiError extends Exception {
        final int status, code;

        public ApiError(int code, String msg) { this(400, code, msg); }

        public ApiError(int status, int code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    public static class Account {
        public int uid, ws_uid, user_type;
        /** The location problem the user's device reported (the app's LocationError value), 0 for none. */
        public int error;
        public long expire, created_at_timestamp = System.currentTimeMillis();
        public String email = "", password = "", username = "", avatar = "", public_key = "", auto_login_token = "";
        /** Subscription shown by GET /v1/subscription; membership itself is user_type and expire. */
        public String sku_name = "";
        public long purchase_date_ms;
        public boolean verified = true;
    }

    /** One request: the path match, the query, the JSON body and the Bearer token. */
    public class Req {
        public Matcher path;
        public Map<String, String> query = new HashMap<>();
        public JsonElement body;
        public byte[] raw;
        public String token;

        public JsonObject json() { return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(); }

        public String str(String key) {
            JsonElement e = json().get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        /** The signed-in account, or 140013 (token invalid), which sends the app back to sign-in. */
        public Account user() throws ApiError {
            Account a = token == null ? null : accounts.get(tokens.get(token));
            if (a == null) throw new ApiError(401, 140013, "Token invalid");
            return a;
        }

        /** The uid behind the token (0 for a client token), or 140013. */
        public int uid() throws ApiError {
            Integer uid = token == null ? null : tokens.get(token);
            if (uid == null) throw new ApiError(401, 140013, "Token invalid");
            return uid;
        }
    }

    public interface Handler { Object handle(Req r) throws ApiError; }

    private record Route(String method, Pattern path, Handler handler) { }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final List<Route> routes = new ArrayList<>();
    /** The circle endpoints (CircleRoutes) and their data. */
    public final CircleRoutes circles = new CircleRoutes(this);
    /** The push-client endpoint (PushRoutes) and the registrations it keeps. */
    public final PushRoutes push = new PushRoutes(this);
    private final Map<Integer, Account> accounts = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();          // token -> uid, 0 = client token
    private final Map<String, Integer> thirdParty = new HashMap<>();      // platform:oauth_id -> uid, -1 = unbound
    private final Map<String, String> captchas = new HashMap<>();         // email -> last code sent
    private final List<JsonElement> feedback = new ArrayList<>();
    private final Map<Integer, List<JsonObject>> notices = new HashMap<>();  // circle id -> notices, oldest first
    private final Map<String, byte[]> files = new HashMap<>();          // OSS bucket/key -> bytes
    final List<JsonElement> payments = new ArrayList<>();
    /** What GET /v1/app/version offers; tests may set a newer one. */
    public volatile String version = "2.5.8", versionBody = "";
    /** What GET /v1/event/config (an EventBean) and /v1/system/init answer; none unless a test sets one. */
    public volatile JsonElement event, systemInit;
    private int nextUid = 1000;
    private HttpServer server;
    private ExecutorService executor;
    /** History, drive records and the drive report (HistoryRoutes); reads CircleRoutes' locations. */
    public final HistoryRoutes history = new HistoryRoutes(this);

    public StubServer() {
        new PlaceRoutes(this);
        route("POST /v1/accounts", r -> {
            String email = r.str("email");
            if (email == null || email.isEmpty() || r.str("password") == null) throw new ApiError(10001, "Email and password required");
            if (byEmail(email) != null) throw new ApiError(231100, "Account already exists");
            Account a = newAccount(email, r.str("password"));
            return userBean(a, issue(a));
        });
        route("POST /v1/oauth/token", r -> {
            if ("client_credentials".equals(r.str("grant_type"))) return userBean(new Account(), issue(new Account()));
            String name = r.str("username") != null ? r.str("username") : r.str("email");
            Account a = byEmail(name);
            if (a == null) throw new ApiError(231002, "Account does not exist");
            if (!a.password.equals(r.str("password"))) throw new ApiError(231000, "Wrong password");
            if (!a.verified) throw new ApiError(231001, "Email not verified");
            return userBean(a, issue(a));
        });
        route("POST /v1/oauth/third-party", r -> {
            String key = r.str("platform_id") + ":" + r.str("oauth_id");
            Integer uid = thirdParty.get(key);
            if (uid != null && uid == -1) throw new ApiError(231208, "This sign-in is no longer linked to an account");
            String mail = String.valueOf(r.str("id_token")).contains("@") ? r.str("id_token") : "";  // the stand-in's id token is the e-mail
            Account a = uid != null ? accounts.get(uid) : byEmail(mail) != null ? byEmail(mail) : newAccount(mail, "");
            thirdParty.put(key, a.uid);
            return userBean(a, issue(a));
        });
        route("POST /v1/oauth/auto-login", r -> {
            Account a = r.str("uid") == null ? null : accounts.get(Integer.valueOf(r.str("uid")));
            if (a == null || !a.auto_login_token.equals(r.str("auto_login_token"))) throw new ApiError(231000, "Sign in again");
            return userBean(a, issue(a));
        });
        route("POST /v1/temp-user", r -> {
            Account a = newAccount("", "");
            a.ws_uid = 0;
            return userBean(a, issue(a));
        });
        route("POST /v1/bind-user", r -> {
            Account a = r.user();
            String email = r.str("email");
            if (email == null || email.isEmpty() || r.str("password") == null) throw new ApiError(10001, "Email and password required");
            if (byEmail(email) != null) throw new ApiError(231100, "Account already exists");
            a.email = email;
            a.password = r.str("password");
            a.ws_uid = a.uid;
            return userInfo(a);
        });
        route("POST /v1/captcha", r -> {
            if (r.str("email") == null) throw new ApiError(10001, "Email required");
            captchas.put(r.str("email"), String.format("%06d", random.nextInt(1_000_000)));
            return null;
        });
        route("POST /v1/captcha/validate", r -> {
            checkCaptcha(r);
            Account a = byEmail(r.str("email"));
            if (a != null && "5".equals(r.str("captcha_type"))) a.verified = true;
            return null;
        });
        route("DELETE /v1/accounts", r -> {
            checkCaptcha(r);
            Account a = byEmail(r.str("email"));
            if (a == null) throw new ApiError(231002, "Account does not exist");
            accounts.remove(a.uid);
            tokens.values().removeIf(uid -> uid == a.uid);
            thirdParty.replaceAll((k, uid) -> uid == a.uid ? -1 : uid);
            captchas.remove(a.email);
            return null;
        });
        route("DELETE /v1/users/\\w+", r -> {
            Integer uid = r.token == null ? null : tokens.remove(r.token);
            if (uid != null && uid != 0) accounts.remove(uid);
            return null;
        });
        route("POST /v1/users/\\w+", r -> {
            Account a = r.user();
            String key = r.str("public_key");
            boolean keyChanged = key != null && !a.public_key.isEmpty() && !a.public_key.equals(key);
            setInfo(a, r);
            if (key != null) a.public_key = key;
            JsonObject o = new JsonObject();
            o.add("user_info", userInfo(a));
            o.addProperty("public_key_changed", keyChanged);
            return o;
        });
        route("PUT /v1/users/\\w+", r -> {
            Account a = r.user();
            setInfo(a, r);
            return userInfo(a);
        });
        route("POST /v1/logout", r -> {
            if (r.token != null) tokens.remove(r.token);
            return null;
        });
        route("POST /v1/feedback", r -> {
            feedback.add(r.body);
            return null;
        });
        // OSS upload credentials; the OSS stand-in then PUTs to <geo.oss.endpoint>/<bucket>/<key>.
        route("GET /v1/oss/credential", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("bucket", "feedback");
            o.addProperty("region", "oss-local");
            o.addProperty("access_key_id", String.valueOf(r.uid()));
            // The secret is a fresh random value that nothing stores or checks. OSS signs requests
            // with its secret, but this stub ignores every signature.
            o.addProperty("access_key_secret", UUID.randomUUID().toString());
            o.addProperty("security_token", r.token);
            o.addProperty("upload_dir", "logs/" + r.uid() + "/");
            return o;
        });
        // Any caller with a known token (a client token too, as uid 0) may write any key under
        // feedback/. A second PUT to the same key replaces the stored bytes. This stub checks no
        // signature, bucket policy or upload_dir.
        route("PUT /(feedback/.+)", r -> {
            r.uid();
            files.put(r.path.group(1), r.raw);
            return null;
        });
        // A link to the caller's location for share_period minutes.
        route("POST /v1/location-share", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("web_url", baseUrl() + "/share/" + r.user().uid + "?minutes=" + r.str("share_period"));
            return o;
        });
        NoticeRoutes.install(this);
        BillingRoutes.install(this);
    }

    /** Adds an endpoint: key is "METHOD /path-regex". Later routes can be added by tests too. */
    public void route(String key, Handler handler) {
        String[] p = key.split(" ", 2);
        routes.add(new Route(p[0], Pattern.compile(p[1]), handler));
    }

    public StubServer start() throws IOException {
        return start(0);
    }

    /** Starts (again, after stop) on the given port; 0 picks a free one. */
    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** The last e-mail code sent to this address, or null. */
    public synchronized String lastCaptcha(String email) { return captchas.get(email); }

    public synchronized Account account(String email) { return byEmail(email); }

    public synchronized List<JsonElement> feedback() { return new ArrayList<>(feedback); }

    /** A circle's notices (check-ins, SOS, place arrivals/departures), oldest first; routes add to it. */
    public synchronized List<JsonObject> notices(int circleId) { return notices.computeIfAbsent(circleId, k -> new ArrayList<>()); }

    /** An uploaded OSS object ("bucket/key"), or null. */
    public synchronized byte[] file(String path) { return files.get(path); }
    /** The purchase reports received, oldest first. */
    public synchronized List<JsonElement> payments() { return new ArrayList<>(payments); }

    private void serve(HttpExchange x) throws IOException {
        try {
            Req r = new Req();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                r.query.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            r.raw = x.getRequestBody().readAllBytes();
            String body = new String(r.raw, StandardCharsets.UTF_8);
            boolean json = String.valueOf(x.getRequestHeaders().getFirst("Content-Type")).contains("json");
            r.body = body.isBlank() || !json && !body.startsWith("{") ? null : JsonParser.parseString(body);
            String auth = x.getRequestHeaders().getFirst("Authorization");
            // A request with no Bearer header falls back to the x-oss-security-token header.
            // Uploads that use the credentials from GET /v1/oss/credential are therefore accepted
            // on the session token alone. Their signed OSS Authorization header is never checked
            // here, unlike on OSS itself.
            r.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : x.getRequestHeaders().getFirst("x-oss-security-token");
            for (Route route : routes) {
                r.path = route.path().matcher(x.getRequestURI().getPath());
                if (route.method().equals(x.getRequestMethod()) && r.path.matches()) {
                    Object data;
                    synchronized (this) {
                        data = route.handler().handle(r);
                    }
                    send(x, 200, 0, "success", data);
                    return;
                }
            }
            send(x, 404, 404, "Not found", null);
        } catch (ApiError e) {
            send(x, e.status, e.code, e.getMessage(), null);
        } catch (RuntimeException e) {
            send(x, 500, 500, String.valueOf(e), null);
        }
    }

    private void send(HttpExchange x, int status, int code, String msg, Object data) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", gson.toJsonTree(data));
        byte[] bytes = gson.toJson(o).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) if (!a.email.isEmpty() && a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    private Account newAccount(String email, String password) {
        Account a = new Account();
        a.uid = a.ws_uid = nextUid++;
        a.email = email;
        a.password = password;
        a.auto_login_token = UUID.randomUUID().toString().replace("-", "");
        accounts.put(a.uid, a);
        return a;
    }

    private String issue(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a.uid);
        return token;
    }

    private void checkCaptcha(Req r) throws ApiError {
        String code = captchas.get(r.str("email"));
        if (code == null || !code.equals(r.str("captcha"))) throw new ApiError(231003, "Wrong verification code");
    }

    private void setInfo(Account a, Req r) {
        if (r.str("username") != null) a.username = r.str("username");
        if (r.str("avatar") != null) a.avatar = r.str("avatar");
        if (r.json().has("error")) a.error = r.json().get("error").getAsInt();
    }

    /** UserBean / AutoLoginBean fields. */
    private JsonObject userBean(Account a, String token) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"action_token", "avatar_md5", "country", "firstname", "lastname", "member_code", "mobile", "refresh_token", "scope"}) o.addProperty(k, "");
        o.addProperty("access_token", token);
        o.addProperty("token_type", "Bearer");
        // The token lifetime sent back is a fixed week. The tokens map keeps no issue time, so a
        // token here stays valid until logout, account deletion or DELETE /v1/users.
        o.addProperty("expires_in", 7 * 24 * 3600);
        o.addProperty("auto_login_token", a.auto_login_token);
        o.addProperty("avatar", a.avatar);
        o.addProperty("email", a.email);
        o.addProperty("nickname", a.username);
        o.addProperty("uid", a.uid);
        o.addProperty("member_id", a.uid);
        o.addProperty("from_platform", 0);
        o.addProperty("used_device", 1);
        return o;
    }

    /** UserInfoBean fields. */
    JsonObject userInfo(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", a.uid);
        o.addProperty("ws_uid", a.ws_uid);
        o.addProperty("email", a.email);
        o.addProperty("username", a.username);
        o.addProperty("avatar", a.avatar);
        o.addProperty("user_type", a.user_type);
        o.addProperty("expire", a.expire);
        o.addProperty("created_at_timestamp", a.created_at_timestamp);
        o.addProperty("map_token", "");
        return o;
    }
}
