// Replacement for the app's backend (a stand-in): a small HTTP server doing the work of notes/backend.md §5 from data.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Start with {@link #start(int)} (0 = a free loopback port) or {@code main(port)}. Data: system property
 * {@code stubserver.data} or {@code stubs/server/data.json} from the working directory; the login key
 * ({@code login-key.pem}) and the served files ({@code www/}) sit beside it.
 */
public class Server {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final SecureRandom RND = new SecureRandom();
    private static final String SESSION = "SESSION";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JsonObject data;
    private final Path www;
    private final Crypto crypto;

    private final Map<String, String> smsCodes = new HashMap<>();      // phone or loginId -> last code
    private final Map<String, String> tickets = new HashMap<>();       // one-time ticket -> userId
    private final Map<String, String[]> bindIds = new HashMap<>();     // bindId -> {userId, password at login}
    private final Map<String, String> sessions = new HashMap<>();      // session id -> userId
    private final Map<String, Long> sessionTenant = new HashMap<>();   // session id -> chosen tenant
    private final Map<String, String> appSso = new HashMap<>();        // app SSO token -> appId + "|" + session id
    private final Map<String, String> authCodes = new HashMap<>();     // auth code -> integration account
    private final Map<String, String> lastAuthCode = new HashMap<>();  // integration account -> last code
    private final Map<String, String> pendingPuts = new HashMap<>();   // savedKey -> signature of its PUT url
    private final Map<String, byte[]> blobs = new LinkedHashMap<>();   // savedKey -> stored bytes
    private final Map<String, String> blobTypes = new HashMap<>();
    private final Map<String, Set<String>> readMsgs = new HashMap<>(); // userId -> read msgIds
    private final Map<String, JsonElement> resources = new HashMap<>();// page pass-through resources by path
    private final List<JsonObject> tasks = new ArrayList<>();          // submitted upload tasks
    private final Map<String, byte[]> built = new HashMap<>();         // zips built from www folders
    private final List<String> requests = new ArrayList<>();           // "METHOD /path?query" of every request

    private Server(int port) throws Exception {
        Path file = Paths.get(System.getProperty("stubserver.data", "stubs/server/data.json")).toAbsolutePath();
        data = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        www = file.resolveSibling("www");
        crypto = new Crypto(file.resolveSibling("login-key.pem"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                send(ex, 500, err("server_error", String.valueOf(t)));
            } finally {
                ex.close();
            }
        });
        http.setExecutor(pool);
    }

    public static Server start(int port) throws Exception {
        Server s = new Server(port);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server on http://127.0.0.1:" + s.port() + "/  (app private cloud: 127.0.0.1:" + s.port() + ", https off)");
        Thread.currentThread().join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- what tests read ----
    public synchronized String smsCode(String phoneOrLoginId) { return smsCodes.get(phoneOrLoginId); }
    public synchronized String authCode(String account) { return lastAuthCode.get(account); }
    public synchronized byte[] upload(String savedKey) { return blobs.get(savedKey); }
    public synchronized List<String> uploads() { return new ArrayList<>(blobs.keySet()); }
    public synchronized List<JsonObject> tasks() { return new ArrayList<>(tasks); }
    public synchronized List<String> requests() { return new ArrayList<>(requests); }
    public synchronized Set<String> readMessages(String userId) { return new HashSet<>(readMsgs.getOrDefault(userId, new HashSet<>())); }

    // ---- one request ----
    private static final class Call {
        HttpExchange ex;
        String method, path, host, body, sid, user;
        byte[] raw;
        Map<String, String> query = new HashMap<>(), cookies = new HashMap<>();

        String q(String k) { return query.get(k); }
        JsonObject json() { return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject(); }
    }

    private synchronized void handle(HttpExchange ex) throws Exception {
        Call c = new Call();
        c.ex = ex;
        c.method = ex.getRequestMethod().toUpperCase();
        c.path = ex.getRequestURI().getPath(); // decoded: "/services%2Fpublic%2F..." routes as "/services/public/..."
        c.host = ex.getRequestHeaders().getFirst("Host");
        try (InputStream in = ex.getRequestBody()) { c.raw = in.readAllBytes(); }
        c.body = new String(c.raw, StandardCharsets.UTF_8);
        String rq = ex.getRequestURI().getRawQuery();
        if (rq != null) for (String kv : rq.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) c.query.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
        List<String> ch = ex.getRequestHeaders().get("Cookie");
        if (ch != null) for (String line : ch) for (String kv : line.split(";")) {
            int i = kv.indexOf('=');
            if (i > 0) c.cookies.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
        }
        c.sid = c.cookies.get(SESSION);
        c.user = c.sid == null ? null : sessions.get(c.sid);
        String p = c.path, m = c.method;
        System.out.println("[stub server] " + m + " " + ex.getRequestURI());
        requests.add(m + " " + ex.getRequestURI());

        // A: login and session
        switch (p) {
            case "/cas/m/login.do": login(c, "m"); return;
            case "/cas/third/private/weChat/login.do": login(c, "wx"); return;
            case "/cas/third/private/integration/login.do": login(c, "integration"); return;
            case "/cas/third/private/validate": login(c, "sso"); return;
            case "/cas/m/send-sms.do": sendSmsLogin(c); return;
            case "/cas/m/logout.do": {
                bindIds.remove(str(crypto.open(c.body).json, "bindId"));
                json(c, 200, new JsonObject());
                return;
            }
            case "/validate": {
                String uid = tickets.remove(nz(c.q("ticket")));
                if (uid == null) { json(c, 401, err("invalid_ticket", "ticket无效")); return; }
                String sid = rnd(16);
                sessions.put(sid, uid);
                c.ex.getResponseHeaders().add("Set-Cookie", SESSION + "=" + sid + "; Path=/; Max-Age=2592000");
                json(c, 200, new JsonObject());
                return;
            }
            case "/handshake": json(c, c.user != null ? 200 : 417, new JsonObject()); return;
            case "/logout": {
                if (c.sid != null) sessions.remove(c.sid);
                c.ex.getResponseHeaders().add("Set-Cookie", SESSION + "=; Path=/; Max-Age=0");
                json(c, 200, new JsonObject());
                return;
            }
            case "/services/public/crcc-login-url": text(c, 200, "http://" + c.host + "/auth/index.html", "text/plain"); return;
            case "/auth/authorize": authorize(c); return;
            case "/services/public/sms-code": smsCode(c); return;
            case "/services/public/password": resetPassword(c); return;
            case "/services/public/maintenance": {
                JsonObject o = new JsonObject();
                if (data.has("maintenance") && !data.get("maintenance").isJsonNull()) o.add("maintenance", data.get("maintenance"));
                json(c, 200, o);
                return;
            }
            case "/services/public/apps/market-channels": {
                JsonObject u = data.getAsJsonObject("update");
                boolean ours = u.get("product").getAsString().equals(c.q("product")) && u.get("platform").getAsString().equals(c.q("platform"));
                json(c, 200, ours ? data.get("channels") : new JsonArray());
                return;
            }
            case "/services/public/apps/check-update": checkUpdate(c); return;
            case "/fs/type": json(c, 200, JsonParser.parseString("{\"image\":[\"jpg\",\"png\"],\"audio\":[\"mp3\"],\"video\":[\"mp4\"]}")); return;
        }
        if (p.startsWith("/services/public/integration/")) { bindIntegration(c, p.substring(29)); return; }
        if (p.startsWith("/fs/blob/")) { blob(c, p.substring(9)); return; }
        if (p.startsWith("/artemis/")) { artemis(c); return; }
        if (p.startsWith("/apps/") && (p.endsWith("/sso") || p.contains("/api/"))) { appCall(c); return; }

        // everything below needs the session
        boolean needsSession = p.startsWith("/services/") || p.startsWith("/notify-message/") || p.startsWith("/fs/")
                || p.startsWith("/iworksite/");
        if (needsSession && c.user == null) { json(c, 401, err("unauthorized", "未登录或会话已过期")); return; }
        JsonObject user = needsSession ? userBy("id", c.user) : null;
        switch (m + " " + p) {
            case "GET /services/user-tenants": {
                JsonArray out = new JsonArray();
                for (JsonObject t : tenantsOf(user)) {
                    JsonObject copy = t.deepCopy();
                    copy.remove("apps");
                    out.add(copy);
                }
                json(c, 200, out);
                return;
            }
            case "POST /services/tenant": {
                long id = c.json().get("tenantId").getAsLong();
                if (tenant(user, id) == null) { json(c, 403, err("forbidden", "无权访问该租户")); return; }
                sessionTenant.put(c.sid, id);
                json(c, 200, new JsonObject());
                return;
            }
            case "GET /services/user-apps": json(c, 200, currentTenant(c, user).get("apps")); return;
            case "GET /services/standalone-data": {
                JsonObject app = appIn(currentTenant(c, user), c.q("appId"));
                if (app == null || !"standalone".equals(str(app, "runMode"))) { json(c, 404, err("not_found", "应用不存在")); return; }
                JsonObject o = new JsonObject();
                o.addProperty("userId", str(user, "id"));
                o.addProperty("loginId", str(user, "loginId"));
                o.addProperty("tenantId", currentTenant(c, user).get("id").getAsLong());
                json(c, 200, o);
                return;
            }
            case "POST /services/phone": {
                JsonObject in = c.json();
                String phone = str(in, "phoneNumber");
                if (!takeCode(phone, str(in, "smsCode"))) { json(c, 400, err("invalid_sms_code", "验证码错误")); return; }
                JsonObject other = userBy("phone", phone);
                if (other != null && other != user) { json(c, 400, err("phone_in_use", "手机号已被使用")); return; }
                user.addProperty("phone", phone);
                json(c, 200, new JsonObject());
                return;
            }
            case "POST /services/weChat-account": {
                JsonObject in = c.json();
                String id = wxIdentity(in);
                if (id == null) { json(c, 400, err("bad_request", "缺少微信身份")); return; }
                JsonObject other = userByWechat(id);
                if (other != null && other != user) { json(c, 400, err("wechat_in_use", "该微信已绑定其他账号")); return; }
                JsonObject wx = new JsonObject();
                wx.addProperty("unionid", id);
                wx.addProperty("nickName", str(in, "nickname"));
                user.add("wechat", wx);
                json(c, 200, bindReply(user));
                return;
            }
            case "DELETE /services/weChat-account": {
                user.remove("wechat");
                json(c, 200, bindReply(user));
                return;
            }
            case "GET /notify-message/history-message-group": json(c, 200, groups(c.user)); return;
            case "GET /notify-message/history-messages": json(c, 200, messages(c)); return;
            case "GET /notify-message/history-message": {
                JsonObject msg = message(c.q("msgId"));
                if (msg == null) { json(c, 404, err("not_found", "消息不存在")); return; }
                json(c, 200, withState(msg, c.user));
                return;
            }
            case "POST /notify-message/set-messages-read": {
                for (JsonElement id : c.json().getAsJsonArray("msgIds")) read(c.user).add(id.getAsString());
                json(c, 200, new JsonObject());
                return;
            }
            case "POST /notify-message/set-all-messages-read;in-group": {
                JsonObject in = c.json();
                if (in.has("lastId")) readUpTo(c.user, str(in, "group"), in.getAsJsonArray("lastId").get(0).getAsString());
                else for (String g : in.keySet()) readUpTo(c.user, g, in.get(g).getAsString());
                json(c, 200, new JsonObject());
                return;
            }
            case "POST /fs/put-signature": putSignature(c); return;
            case "GET /iworksite/services/video-monitor/items": {
                JsonArray out = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("videoItems"))
                    if (str(e.getAsJsonObject(), "orgId").equals(c.q("orgId"))) out.add(e);
                json(c, 200, out);
                return;
            }
            case "GET /iworksite/services/video-monitor/cameras": {
                JsonArray out = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("cameras")) {
                    JsonObject cam = e.getAsJsonObject();
                    if (str(cam, "vmId").equals(c.q("vmId")) && str(cam, "orgId").equals(c.q("orgId"))) out.add(cam);
                }
                json(c, 200, out);
                return;
            }
        }
        if (needsSession) { json(c, 404, err("not_found", "接口不存在")); return; }
        if (m.equals("GET")) { file(c); return; }
        json(c, 405, err("method_not_allowed", m));
    }

    // ---- A1, A3-A5: encrypted logins ----
    private final Map<String, JsonObject> devices = new HashMap<>(); // userId -> device of its last login (the push target)

    public synchronized JsonObject device(String userId) { return devices.get(userId); }

    private void login(Call c, String kind) throws Exception {
        Crypto.Envelope env;
        try {
            env = crypto.open(c.body);
        } catch (Exception e) {
            json(c, 400, err("bad_envelope", "登录数据无法解密"));
            return;
        }
        JsonObject in = env.json, user = null;
        String bindId = null;
        if (kind.equals("m") && in.has("bindId")) {
            bindId = str(in, "bindId");
            String[] b = bindIds.get(bindId);
            if (b == null) { json(c, 401, err("no_binding_info", "登录信息已失效,请重新登录")); return; }
            user = userBy("id", b[0]);
            if (!str(user, "password").equals(b[1])) {
                bindIds.remove(bindId);
                json(c, 401, err("password_changed", "密码已修改,请重新登录"));
                return;
            }
        } else if (kind.equals("m") && in.has("username")) {
            String name = str(in, "username");
            user = userBy("loginId", name);
            if (user == null && !name.isEmpty()) user = userBy("phone", name);
            if (user == null || !str(user, "password").equals(str(in, "password"))) {
                json(c, 401, err("bad_credentials", "用户名或密码错误"));
                return;
            }
        } else if (kind.equals("m")) {
            String phone = str(in, "phone");
            user = phone.isEmpty() ? null : userBy("phone", phone);
            if (user == null || !takeCode(phone, str(in, "code"))) { json(c, 401, err("invalid_sms_code", "验证码错误或已过期")); return; }
        } else if (kind.equals("wx")) {
            String id = wxIdentity(in);
            user = id == null ? null : userByWechat(id);
            if (user == null) { json(c, 438, err("no_binding", "该微信未绑定账号")); return; }
        } else if (kind.equals("integration")) {
            String account = authCodes.get(str(in, "code"));
            if (account == null) { json(c, 401, err("invalid_code", "授权码无效")); return; }
            user = userBy("integrationId", account);
            if (user == null) { json(c, 438, err("no_binding", "该账号未绑定")); return; }
            authCodes.remove(str(in, "code"));
        } else {
            JsonElement loginId = data.getAsJsonObject("ssoTickets").get(str(in, "ticket"));
            user = loginId == null ? null : userBy("loginId", loginId.getAsString());
            if (user == null) { json(c, 401, err("invalid_ticket", "单点登录票据无效")); return; }
        }
        String uid = str(user, "id");
        if (in.has("device")) devices.put(uid, in.getAsJsonObject("device"));
        if (bindId == null) {
            bindId = rnd(16);
            bindIds.put(bindId, new String[]{uid, str(user, "password")});
        }
        String ticket = "ST-" + rnd(12);
        tickets.put(ticket, uid);
        JsonObject sec = new JsonObject();
        sec.addProperty("bindId", bindId);
        sec.addProperty("pushAlias", "user-" + uid);
        sec.addProperty("ticket", ticket);
        JsonObject out = new JsonObject();
        out.add("user", userJson(user));
        out.addProperty("secures", Crypto.seal(env, GSON.toJson(sec)));
        json(c, 200, out);
    }

    // ---- SMS codes (the SMS gateway's stand-in prints them) ----
    private void sendSms(String key, String phone, String type) {
        String code = String.format("%06d", RND.nextInt(1000000));
        smsCodes.put(key, code);
        System.out.println("[stub SMS] to " + phone + " (" + type + ", for " + key + "): code " + code);
    }

    private boolean takeCode(String key, String code) {
        if (key == null || code == null || !code.equals(smsCodes.get(key))) return false;
        smsCodes.remove(key);
        return true;
    }

    private void sendSmsLogin(Call c) throws Exception {
        JsonObject in = crypto.open(c.body).json;
        String phone = str(in, "phone");
        if (phone.isEmpty() || userBy("phone", phone) == null) { json(c, 400, err("phone_not_registered", "手机号未注册")); return; }
        sendSms(phone, phone, str(in, "type"));
        json(c, 200, new JsonObject());
    }

    private void smsCode(Call c) throws IOException {
        String type = nz(c.q("type")), phone = c.q("phoneNumber"), loginId = c.q("loginId");
        if (loginId != null) {
            JsonObject u = userBy("loginId", loginId);
            if (u == null) { json(c, 404, err("user_not_found", "账号不存在")); return; }
            if (str(u, "phone").isEmpty()) { json(c, 400, err("no_phone", "该账号未绑定手机号")); return; }
            sendSms(loginId, str(u, "phone"), type);
        } else if (phone != null && !phone.isEmpty()) {
            JsonObject u = userBy("phone", phone);
            if (type.equals("SMS_CHANGE_MOBILE") && u != null) { json(c, 400, err("phone_in_use", "手机号已被使用")); return; }
            if (!type.equals("SMS_CHANGE_MOBILE") && u == null) { json(c, 400, err("phone_not_registered", "手机号未注册")); return; }
            sendSms(phone, phone, type);
        } else {
            json(c, 400, err("bad_request", "缺少手机号或账号"));
            return;
        }
        json(c, 200, new JsonObject());
    }

    private void resetPassword(Call c) throws IOException {
        JsonObject in = c.json();
        String key = in.has("phoneNumber") ? str(in, "phoneNumber") : str(in, "loginId");
        JsonObject u = userBy(in.has("phoneNumber") ? "phone" : "loginId", key);
        if (u == null) { json(c, 404, err("user_not_found", "账号不存在")); return; }
        if (!takeCode(key, str(in, "smsCode"))) { json(c, 400, err("invalid_sms_code", "验证码错误")); return; }
        String pw = str(in, "password");
        if (pw.length() < 6 || pw.length() > 16) { json(c, 400, err("bad_password", "密码不符合规范")); return; }
        u.addProperty("password", pw);
        u.addProperty("isReset", false);
        json(c, 200, new JsonObject());
    }

    // ---- authorisation page (A10 / A4 / B8) ----
    private void authorize(Call c) throws IOException {
        String account = nz(c.q("account"));
        boolean known = false;
        for (JsonElement e : data.getAsJsonArray("integrationAccounts")) known |= e.getAsString().equals(account);
        if (!known) { text(c, 401, "<html><body>账号不存在</body></html>", "text/html; charset=utf-8"); return; }
        String code = rnd(10);
        authCodes.put(code, account);
        lastAuthCode.put(account, code);
        String domain = data.get("integrationDomain").getAsString();
        text(c, 200, "<html><body>授权成功<script>window.iwopAuthCallback.setAuthResult('" + domain + "','" + code
                + "');</script></body></html>", "text/html; charset=utf-8");
    }

    private void bindIntegration(Call c, String code) throws IOException {
        String account = authCodes.get(code);
        if (account == null) { json(c, 400, err("invalid_code", "授权码无效")); return; }
        JsonObject u = userBy("id", str(c.json(), "userId"));
        if (u == null || (c.user != null && !c.user.equals(str(u, "id")))) { json(c, 403, err("forbidden", "无法绑定该账号")); return; }
        JsonObject other = userBy("integrationId", account);
        if (other != null) other.remove("integrationId");
        u.addProperty("integrationId", account);
        authCodes.remove(code);
        json(c, 200, new JsonObject());
    }

    // ---- update (F2) ----
    private void checkUpdate(Call c) throws IOException {
        JsonObject u = data.getAsJsonObject("update"), o = new JsonObject();
        boolean channel = false;
        for (JsonElement e : data.getAsJsonArray("channels")) channel |= str(e.getAsJsonObject(), "name").equals(c.q("channel"));
        int build;
        try { build = Integer.parseInt(nz(c.q("build"))); } catch (NumberFormatException e) { build = Integer.MAX_VALUE; }
        boolean need = channel && str(u, "product").equals(c.q("product")) && str(u, "platform").equals(c.q("platform"))
                && u.get("build").getAsInt() > build;
        o.addProperty("needUpdate", need);
        if (need) {
            o.addProperty("version", str(u, "version"));
            o.addProperty("force", u.get("force").getAsBoolean());
            o.addProperty("lastestLog", str(u, "log"));
        }
        json(c, 200, o);
    }

    // ---- uploads (G1, G2) ----
    private void putSignature(Call c) throws IOException {
        JsonObject in = c.json();
        String product = in.has("product") ? str(in, "product") : "itask";
        JsonArray out = new JsonArray();
        for (JsonElement k : in.getAsJsonArray("keys")) {
            String key = k.getAsString(), name = key.substring(key.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            String savedKey = product + "/" + rnd(8) + (dot >= 0 ? name.substring(dot) : "");
            String sig = rnd(12);
            pendingPuts.put(savedKey, sig);
            JsonObject o = new JsonObject();
            o.addProperty("key", key);
            o.addProperty("savedKey", savedKey);
            o.addProperty("signatureUrl", "http://" + c.host + "/fs/blob/" + savedKey + "?sig=" + sig);
            String type = URLConnection.guessContentTypeFromName(name);
            o.addProperty("contentType", type == null ? "application/octet-stream" : type);
            out.add(o);
        }
        json(c, 200, out);
    }

    private void blob(Call c, String savedKey) throws IOException {
        if (c.method.equals("PUT")) {
            String sig = pendingPuts.get(savedKey);
            if (sig == null || !sig.equals(c.q("sig"))) { json(c, 403, err("bad_signature", "签名无效")); return; }
            pendingPuts.remove(savedKey);
            blobs.put(savedKey, c.raw);
            String type = c.ex.getRequestHeaders().getFirst("Content-Type");
            blobTypes.put(savedKey, type == null ? "application/octet-stream" : type);
            json(c, 200, new JsonObject());
        } else if (blobs.containsKey(savedKey)) {
            bytes(c, 200, blobs.get(savedKey), blobTypes.get(savedKey));
        } else {
            json(c, 404, err("not_found", "文件不存在"));
        }
    }

    // ---- Artemis preview URL (V3) ----
    private void artemis(Call c) throws Exception {
        JsonObject item = null;
        for (JsonElement e : data.getAsJsonArray("videoItems"))
            if (str(e.getAsJsonObject(), "appKey").equals(c.ex.getRequestHeaders().getFirst("x-ca-key"))) item = e.getAsJsonObject();
        if (item == null || !Crypto.artemisOk(str(item, "appSecret"), c.method, c.path, c.ex.getRequestHeaders())) {
            JsonObject o = new JsonObject();
            o.addProperty("code", "0x02401003");
            o.addProperty("msg", "signature error");
            json(c, 401, o);
            return;
        }
        if (!c.path.equals("/artemis/api/video/v1/cameras/previewURLs")) { json(c, 404, err("not_found", c.path)); return; }
        String code = str(c.json(), "cameraIndexCode");
        JsonObject o = new JsonObject();
        boolean found = false;
        for (JsonElement e : data.getAsJsonArray("cameras"))
            found |= str(e.getAsJsonObject(), "channel").equals(code) && str(e.getAsJsonObject(), "vmId").equals(str(item, "id"));
        o.addProperty("code", found ? "0" : "0x00052102");
        o.addProperty("msg", found ? "success" : "camera not found");
        if (found) {
            JsonObject d = new JsonObject();
            d.addProperty("url", "rtsp://" + c.host.replaceFirst(":\\d+$", "") + ":554/openUrl/" + code);
            o.add("data", d);
        }
        json(c, 200, o);
    }

    // ---- web apps: app SSO (D5) and the page pass-through endpoint (§6) ----
    private void appCall(Call c) throws IOException {
        String rest = c.path.substring(6);
        String appId = rest.substring(0, rest.indexOf('/'));
        JsonObject app = null;
        for (JsonElement t : data.getAsJsonArray("tenants")) if (app == null) app = appIn(t.getAsJsonObject(), appId);
        if (app == null) { json(c, 404, err("not_found", "应用不存在")); return; }
        if (c.path.endsWith("/sso") && !c.path.contains("/api/")) {
            if (c.user == null) { json(c, 403, err("forbidden", "没有访问该应用的权限")); return; }
            String token = rnd(12);
            appSso.put(token, appId + "|" + c.sid);
            c.ex.getResponseHeaders().add("Set-Cookie", "SSO_" + appId + "=" + token + "; Path=/; Max-Age=86400");
            json(c, 200, new JsonObject());
            return;
        }
        String sso = c.cookies.get("SSO_" + appId), owner = sso == null ? null : appSso.get(sso);
        boolean ok = str(app, "ssoUrl").isEmpty() ? c.user != null
                : owner != null && owner.startsWith(appId + "|") && sessions.containsKey(owner.substring(appId.length() + 1));
        if (!ok) { json(c, str(app, "ssoUrl").isEmpty() ? 401 : 417, err("sso_expired", "应用会话已过期")); return; }
        String uid = c.user != null ? c.user : sessions.get(owner.substring(appId.length() + 1));
        JsonElement body = c.body.isEmpty() ? JsonNull.INSTANCE : parseOrString(c.body);
        if (c.method.equals("POST") && c.path.endsWith("/api/tasks")) {
            JsonObject in = body.getAsJsonObject();
            for (Map.Entry<String, JsonElement> a : in.getAsJsonObject("attachments").entrySet())
                if (!blobs.containsKey(a.getValue().getAsString())) { json(c, 400, err("missing_attachment", a.getKey())); return; }
            JsonObject task = in.deepCopy();
            task.addProperty("appId", appId);
            task.addProperty("userId", uid);
            task.addProperty("tenantId", nz(c.q("tenantId")));
            tasks.add(task);
            JsonObject o = new JsonObject();
            o.addProperty("id", tasks.size());
            json(c, 200, o);
            return;
        }
        switch (c.method) {
            case "POST": case "PUT": resources.put(c.path, body); break;
            case "PATCH": {
                JsonElement old = resources.get(c.path);
                if (old != null && old.isJsonObject() && body.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : body.getAsJsonObject().entrySet()) old.getAsJsonObject().add(e.getKey(), e.getValue());
                } else resources.put(c.path, body);
                break;
            }
            case "DELETE": resources.remove(c.path); break;
        }
        JsonObject o = new JsonObject();
        o.addProperty("method", c.method);
        o.addProperty("path", c.path);
        o.add("query", GSON.toJsonTree(c.query));
        o.add("body", body);
        o.add("stored", resources.getOrDefault(c.path, JsonNull.INSTANCE));
        json(c, 200, o);
    }

    // ---- static files, zips built from www folders, generated PNGs ----
    private void file(Call c) throws IOException {
        String p = c.path.endsWith("/") ? c.path + "index.html" : c.path;
        Path f = www.resolve(p.substring(1)).normalize();
        if (!f.startsWith(www)) { json(c, 404, err("not_found", p)); return; }
        String ext = p.substring(p.lastIndexOf('.') + 1);
        if (Files.isRegularFile(f)) {
            String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
            if (ext.equals("js")) type = "application/javascript";
            if (ext.equals("css")) type = "text/css";
            if (type != null && type.startsWith("text/")) type += "; charset=utf-8";
            bytes(c, 200, Files.readAllBytes(f), type == null ? "application/octet-stream" : type);
        } else if ((ext.equals("zip") || ext.equals("apk")) && Files.isDirectory(www.resolve(p.substring(1, p.length() - 4)))) {
            byte[] z = built.get(p);
            if (z == null) built.put(p, z = zip(www.resolve(p.substring(1, p.length() - 4))));
            bytes(c, 200, z, ext.equals("apk") ? "application/vnd.android.package-archive" : "application/zip");
        } else if (p.startsWith("/img/") && ext.equals("png")) {
            BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, 0x2F80ED);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            bytes(c, 200, out.toByteArray(), "image/png");
        } else {
            json(c, 404, err("not_found", p));
        }
    }

    private static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out); Stream<Path> files = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                z.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace('\\', '/')));
                z.write(Files.readAllBytes(f));
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // ---- notifications ----
    private Set<String> read(String uid) {
        return readMsgs.computeIfAbsent(uid, k -> new HashSet<>());
    }

    private void readUpTo(String uid, String group, String lastId) {
        for (JsonElement e : data.getAsJsonArray("messages")) {
            JsonObject msg = e.getAsJsonObject();
            if (str(msg, "group").equals(group) && Long.parseLong(str(msg, "msgId")) <= Long.parseLong(lastId)) read(uid).add(str(msg, "msgId"));
        }
    }

    private JsonObject withState(JsonObject msg, String uid) {
        JsonObject o = msg.deepCopy();
        o.addProperty("state", read(uid).contains(str(msg, "msgId")) ? 0 : 1);
        return o;
    }

    private JsonObject message(String id) {
        for (JsonElement e : data.getAsJsonArray("messages")) if (str(e.getAsJsonObject(), "msgId").equals(id)) return e.getAsJsonObject();
        return null;
    }

    private JsonArray groups(String uid) {
        JsonArray out = new JsonArray();
        for (JsonElement g : data.getAsJsonArray("notifyGroups")) {
            JsonObject o = g.getAsJsonObject().deepCopy(), last = null;
            int unread = 0;
            for (JsonElement e : data.getAsJsonArray("messages")) {
                JsonObject msg = e.getAsJsonObject();
                if (!str(msg, "group").equals(str(o, "group"))) continue;
                if (!read(uid).contains(str(msg, "msgId"))) unread++;
                if (last == null || Long.parseLong(str(msg, "msgId")) > Long.parseLong(str(last, "msgId"))) last = msg;
            }
            o.addProperty("unreadCount", unread);
            o.addProperty("lastTitle", last == null ? "" : last.getAsJsonArray("articles").get(0).getAsJsonObject().get("title").getAsString());
            o.addProperty("lastTime", last == null ? 0 : last.get("createTime").getAsLong());
            out.add(o);
        }
        return out;
    }

    private JsonArray messages(Call c) {
        List<JsonObject> list = new ArrayList<>();
        long lastId = c.q("lastId") == null ? Long.MAX_VALUE : Long.parseLong(c.q("lastId"));
        for (JsonElement e : data.getAsJsonArray("messages")) {
            JsonObject msg = e.getAsJsonObject();
            if (str(msg, "group").equals(c.q("group")) && Long.parseLong(str(msg, "msgId")) < lastId) list.add(msg);
        }
        list.sort((a, b) -> Long.compare(Long.parseLong(str(b, "msgId")), Long.parseLong(str(a, "msgId"))));
        int count = c.q("count") == null ? 20 : Integer.parseInt(c.q("count"));
        JsonArray out = new JsonArray();
        for (JsonObject msg : list.subList(0, Math.min(count, list.size()))) out.add(withState(msg, c.user));
        return out;
    }

    // ---- users and tenants ----
    private JsonObject userBy(String field, String value) {
        if (value == null) return null;
        for (JsonElement e : data.getAsJsonArray("users")) if (value.equals(str(e.getAsJsonObject(), field))) return e.getAsJsonObject();
        return null;
    }

    private JsonObject userByWechat(String id) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.has("wechat") && id.equals(str(u.getAsJsonObject("wechat"), "unionid"))) return u;
        }
        return null;
    }

    /** The WeChat identity: unionid, else openid (app authorisation), else the mini-program code (stand-in for WeChat's code exchange). */
    private static String wxIdentity(JsonObject in) {
        for (String k : new String[]{"unionid", "openid", "code"}) if (!str(in, k).isEmpty()) return str(in, k);
        return null;
    }

    private JsonObject userJson(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "phone", "loginId", "headImageUrl"}) o.addProperty(k, str(u, k));
        o.addProperty("isReset", u.get("isReset").getAsBoolean());
        o.addProperty("tenantId", u.getAsJsonArray("tenantIds").get(0).getAsLong());
        o.add("bindInfos", bindReply(u).get("bindInfos"));
        return o;
    }

    private JsonObject bindReply(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", str(u, "id"));
        o.addProperty("headImageUrl", str(u, "headImageUrl"));
        JsonArray infos = new JsonArray();
        if (u.has("wechat")) {
            JsonObject b = new JsonObject();
            b.addProperty("platform", "wechat");
            b.addProperty("nickName", str(u.getAsJsonObject("wechat"), "nickName"));
            infos.add(b);
        }
        o.add("bindInfos", infos);
        return o;
    }

    private List<JsonObject> tenantsOf(JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement id : u.getAsJsonArray("tenantIds")) out.add(tenant(u, id.getAsLong()));
        return out;
    }

    private JsonObject tenant(JsonObject u, long id) {
        boolean mine = false;
        for (JsonElement t : u.getAsJsonArray("tenantIds")) mine |= t.getAsLong() == id;
        if (mine) for (JsonElement t : data.getAsJsonArray("tenants")) if (t.getAsJsonObject().get("id").getAsLong() == id) return t.getAsJsonObject();
        return null;
    }

    private JsonObject currentTenant(Call c, JsonObject u) {
        Long id = sessionTenant.get(c.sid);
        JsonObject t = id == null ? null : tenant(u, id);
        return t != null ? t : tenantsOf(u).get(0);
    }

    private static JsonObject appIn(JsonObject tenant, String appId) {
        for (JsonElement a : tenant.getAsJsonArray("apps")) if (str(a.getAsJsonObject(), "id").equals(appId)) return a.getAsJsonObject();
        return null;
    }

    // ---- small helpers ----
    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static String rnd(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static JsonElement parseOrString(String s) {
        try { return JsonParser.parseString(s); } catch (Exception e) { return new JsonPrimitive(s); }
    }

    private static JsonObject err(String code, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("desc", desc);
        return o;
    }

    private static void json(Call c, int status, JsonElement body) throws IOException {
        text(c, status, GSON.toJson(body).replace("{host}", c.host), "application/json; charset=utf-8");
    }

    private static void text(Call c, int status, String body, String type) throws IOException {
        bytes(c, status, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void bytes(Call c, int status, byte[] body, String type) throws IOException {
        send(c.ex, status, body, type);
    }

    private static void send(HttpExchange ex, int status, JsonElement body) {
        try { send(ex, status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8"); } catch (IOException ignored) { }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
