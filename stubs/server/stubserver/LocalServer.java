// Stand-in for the servers the app calls, none of which can be had here: its API server
// (api.streamhub.example and the other API host names the code used for it), the DNS-over-HTTPS
// resolver, the WARP-style device registration (api.cloudflareclient.com), the ISP lookup
// (ipapi.co), the speed-test file and the APK download links. JDK only. Its data is data.json
// beside this file; changes live in memory. It answers by path whatever name the request used (the
// names it serves are those in the hosts file beside it, all resolving to 127.0.0.1).
// Every API reply is computed from the request and that data: accounts, tokens, VIP dates, OTPs,
// the catalogue (data "catalogue": categories, titles, genres, actors, channels, matches), paging,
// search, favourites, history from keep-alives, reports, bank accounts, packages and redeem. It
// is a billing stand-in: top-ups and transfers stay unpaid unless a test marks one paid (settle()).
// Own process (port 443 needs root):  java stubs/server/stubserver/LocalServer.java [port]
// In a test JVM:  LocalServer.start(443, org.conscrypt.Conscrypt.newProvider())
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalServer {

    /** Answers one request. Throw {@link Fail} for an error reply. */
    public interface Handler {
        Reply handle(Request req) throws Exception;
    }

    /** An error reply: {"message": ...} with the given status. */
    public static final class Fail extends RuntimeException {
        final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final class Request {
        public final String method, path, remote;
        /** The part of the path after a prefix route's "*", else "". */
        public final String rest;
        public final Map<String, String> query;
        public final Headers headers;
        public final byte[] body;
        /** For api() routes: the signed-in user and the bearer token used. */
        public Map<String, Object> user;
        public String token;

        Request(String method, String path, String rest, String remote, Map<String, String> query,
                Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.rest = rest;
            this.remote = remote;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object, or its form fields; {} when empty. */
        public Map<String, Object> fields() {
            String text = text().trim();
            if (text.isEmpty()) return new LinkedHashMap<>();
            if (text.startsWith("{")) return Json.object(Json.parse(text));
            return new LinkedHashMap<>(parseQuery(text));
        }
    }

    public static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        public static Reply json(int code, Object value) {
            return new Reply(code, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply redirect(String location) {
            Reply reply = new Reply(302, "text/plain", new byte[0]);
            reply.headers.put("Location", location);
            return reply;
        }
    }

    private static final class Route {
        final boolean auth;
        final Handler handler;

        Route(boolean auth, Handler handler) {
            this.auth = auth;
            this.handler = handler;
        }
    }

    private static final class Session {
        /** login: one sign-in, kept across refreshes (the keep-alive's "session"). */
        final String username, login, access, refresh;
        volatile long accessUntil, refreshUntil;

        Session(String username, String login, String access, String refresh, long accessUntil, long refreshUntil) {
            this.username = username;
            this.login = login;
            this.access = access;
            this.refresh = refresh;
            this.accessUntil = accessUntil;
            this.refreshUntil = refreshUntil;
        }
    }

    private static final ZoneOffset BKK = ZoneOffset.ofHours(7);

    private final Map<String, Object> data;
    private final Set<String> names = new HashSet<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Prefix routes ("/path/*"), longest prefix first. */
    private final Map<String, Route> prefixes = Collections.synchronizedMap(
            new TreeMap<>((a, b) -> a.length() != b.length() ? b.length() - a.length() : a.compareTo(b)));
    private final Map<String, Session> byAccess = new ConcurrentHashMap<>();
    private final Map<String, Session> byRefresh = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<>();
    /** OTPs sent, by otp_ref: {mobile, code, action, until}; oldest first. */
    private final Map<String, Map<String, Object>> otps = Collections.synchronizedMap(new LinkedHashMap<>());
    /** "username login" → when that sign-in last sent a keep-alive. */
    private final Map<String, Long> playing = new ConcurrentHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private HttpsServer https;

    private LocalServer(Path dir) throws IOException {
        data = Json.object(Json.parse(Files.readString(dir.resolve("data.json"))));
        for (String line : Files.readAllLines(dir.resolve("hosts"))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length > 1 && !parts[0].startsWith("#")) names.add(parts[1].toLowerCase(Locale.ROOT));
        }
        open("GET", "/dns-query", this::dns);
        open("POST", "/dns-query", this::dns);
        open("POST", "/v0a2158/reg", this::registerDevice);
        open("GET", "/json/", this::isp);
        open("GET", "/assets/test/*", this::speedFile);
        open("GET", "/assets/apk/*", this::apkFile);
        for (Object apk : list(data.get("apks"))) {
            Object link = Json.object(apk).get("link");
            String target = data.get("apk_base") + String.valueOf(Json.object(apk).get("file"));
            if (link != null) open("GET", (String) link, req -> Reply.redirect(target));
        }
        open("POST", "/api/v3/login", this::login);
        open("POST", "/api/v3/loginmac", this::loginMac);
        open("POST", "/api/v3/refresh", this::refresh);
        api("GET", "/api/auth/logout", this::logout);
        api("GET", "/api/v3/user", req -> Reply.json(200, profile(req.user)));
        api("GET", "/api/auth/member/check/vip", req -> Reply.json(200, vipStatus(req.user)));
        api("GET", "/api/v3/topups", req -> envelope(req.user.getOrDefault("topups", List.of())));
        // settings and payments
        api("POST", "/api/v3/bank_accounts", this::addBank);
        api("DELETE", "/api/v3/bank_accounts/*", this::deleteBank);
        api("POST", "/api/auth/member/password/change", req -> changePassword(req, "password", "oldpassword", "confirmpassword"));
        api("POST", "/api/auth/member/vip/change", req -> changePassword(req, "vip_password", "oldsecretpassword", "newsecretpassword"));
        api("GET", "/api/v3/payments/info", this::paymentInfo);
        api("GET", "/api/v3/packages", this::packages);
        api("POST", "/api/auth/member/pincode", req -> cardTopUp(req, "pin", "pincode"));
        api("POST", "/api/auth/member/topup", req -> cardTopUp(req, "truemoney", "tmp_pass"));
        api("POST", "/api/auth/member/transfer", this::transfer);
        api("GET", "/api/auth/member/transfer/*", this::transferStatus);
        open("GET", "/api/v1/qr/*", this::qr);
        api("POST", "/api/v3/redeem", this::redeem);
        // sign-in extras
        open("POST", "/api/auth/otp", this::otpSend);
        open("POST", "/api/auth/register", this::register);
        open("POST", "/api/v1/resetpassword", this::resetPassword);
        open("GET", "/api/v1/download/apk", this::updateInfo);
        // catalogue files and players
        open("GET", "/assets/images/*", this::image);
        open("GET", "/images/*", this::image);
        open("GET", "/media/*", this::media);
        api("GET", "/api/v3/stream/*", this::stream);
        api("GET", "/api/v3/streamtv/*", this::streamTv);
        api("POST", "/api/v3/keepalive", this::keepAlive);
        api("POST", "/api/v3/movie/*", this::view); // {id}/view
        api("POST", "/api/v3/series/*", this::view); // {id}/{episode}/view
        api("POST", "/api/auth/movie/report", this::report);
        // home and catalogue
        open("GET", "/api/v3/announces", this::announcements);
        api("GET", "/api/v3/categories", this::categories);
        api("GET", "/api/v3/category/movies/*", this::categoryTitles);
        api("GET", "/api/v3/movies/*", this::newest); // {type}/new
        api("GET", "/api/v3/search", this::search);
        api("GET", "/api/v3/tv", req -> Reply.json(200, page(channels(null), req)));
        api("GET", "/api/v3/tvs/category/*", this::tvCategory);
        api("GET", "/api/v3/football/matches/*", this::football);
        api("GET", "/api/v3/muay", this::muay);
        api("GET", "/api/v3/promotions", this::promotions);
        api("POST", "/api/auth/movie/favorite", this::favorite);
        api("GET", "/api/auth/movie/favorite/*", req -> Reply.json(200, map("movie", favourites(req.user, req.rest))));
        api("GET", "/api/v3/history/*", this::history);
        api("DELETE", "/api/v3/history/*", this::history);
        api("POST", "/api/v3/applog", this::appLog);
        api("POST", "/api/auth/member/vip/verify", this::vipVerify);
        // movies and series
        api("GET", "/api/v3/movie/detail/*", this::movieDetail);
        api("GET", "/api/v3/recommend/*", this::recommend);
        api("GET", "/api/v3/genre/movies/*", req -> grid(req, t -> strings(t.get("genres")).contains(req.rest)));
        api("GET", "/api/v3/actor/movies/*", req -> grid(req, t -> actorIds(t).contains(req.rest)));
        api("GET", "/api/v3/movie/year/*", req -> grid(req, t -> req.rest.equals(t.get("type") + "/" + t.get("year"))));
        api("GET", "/api/v3/series/*", this::seriesDetail);
        api("GET", "/api/v3/series/seasons2/*", req -> Reply.json(200, season(req.rest, true)));
        api("GET", "/api/v3/series/seasons/*", req -> Reply.json(200, season(req.rest, false)));
    }

    /**
     * Starts on 127.0.0.1:port with the certificate in stubs/server (or -Dstubserver.dir). tls is the
     * provider of the SSLContext (Conscrypt inside Robolectric), or null for the JDK's own.
     */
    public static LocalServer start(int port, Provider tls) throws Exception {
        Path dir = Path.of(System.getProperty("stubserver.dir", "stubs/server"));
        LocalServer server = new LocalServer(dir);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("server.p12").toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext context = tls == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", tls);
        context.init(kmf.getKeyManagers(), null, null);
        server.https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.https.setHttpsConfigurator(new HttpsConfigurator(context));
        server.https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        server.https.createContext("/", server::serve);
        server.https.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port, null);
        System.out.println("Local server on https://127.0.0.1:" + port + "/ (DoH at /dns-query)");
    }

    public void stop() {
        https.stop(0);
    }

    // -- the public surface for tests and later routes --------------------------------------------

    /** Adds a route open to anyone. A path ending in "*" matches every path with that prefix. */
    public void open(String method, String path, Handler handler) {
        add(method, path, new Route(false, handler));
    }

    /** Adds a route that needs a valid bearer access token; req.user is the signed-in user. */
    public void api(String method, String path, Handler handler) {
        add(method, path, new Route(true, handler));
    }

    /** The live data tree read from data.json; changes to it are seen by every later request. */
    public Map<String, Object> data() {
        return data;
    }

    /** The user with this username (or mobile), or null. */
    public Map<String, Object> user(String name) {
        for (Object u : list(data.get("users"))) {
            Map<String, Object> user = Json.object(u);
            if (name != null && (name.equals(user.get("username")) || name.equals(user.get("mobile")))) return user;
        }
        return null;
    }

    /** Every request so far as "remote METHOD path status", oldest first. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /**
     * The code of the OTP with this otp_ref, or of the latest one sent to this mobile; null if none
     * is pending. (The SMS is an outside service: the code is also printed on stdout.)
     */
    public String otp(String refOrMobile) {
        String code = null;
        synchronized (otps) {
            for (Map.Entry<String, Map<String, Object>> e : otps.entrySet()) {
                if (e.getKey().equals(refOrMobile) || e.getValue().get("mobile").equals(refOrMobile)) code = str(e.getValue().get("code"));
            }
        }
        return code;
    }

    /** Makes this access token expired from now on. */
    public void expireAccessToken(String token) {
        Session session = byAccess.get(token);
        if (session != null) session.accessUntil = 0;
    }

    /** The {"code":200,"xapp":"1","enc":...} envelope around value's JSON, enc = base64(IV + AES-CBC). */
    public Reply envelope(Object value) throws Exception {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = String.valueOf(data.get("envelope_key")).getBytes(StandardCharsets.UTF_8);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(Json.write(value).getBytes(StandardCharsets.UTF_8));
        byte[] out = ByteBuffer.allocate(16 + sealed.length).put(iv).put(sealed).array();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", 200);
        body.put("xapp", "1");
        body.put("enc", Base64.getEncoder().encodeToString(out));
        return Reply.json(200, body);
    }

    // -- dispatch ---------------------------------------------------------------------------------

    private void add(String method, String path, Route route) {
        if (path.endsWith("*")) prefixes.put(method + " " + path.substring(0, path.length() - 1), route);
        else routes.put(method + " " + path, route);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // Repeated slashes count as one, as most web servers treat them ("//api/..." parses as a
        // URI with authority "api": put it back).
        java.net.URI uri = exchange.getRequestURI();
        String raw = uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() + uri.getRawPath() : uri.getRawPath();
        String path = raw.replaceAll("/{2,}", "/");
        String remote = exchange.getRemoteAddress().getAddress().getHostAddress();
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String key = method + " " + path;
            Route route = routes.get(key);
            String rest = "";
            if (route == null) {
                synchronized (prefixes) {
                    for (Map.Entry<String, Route> e : prefixes.entrySet()) {
                        if (key.startsWith(e.getKey())) {
                            route = e.getValue();
                            rest = key.substring(e.getKey().length());
                            break;
                        }
                    }
                }
            }
            Request req = new Request(method, path, rest, remote, parseQuery(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders(), body);
            synchronized (data) { // one request at a time on the shared data tree
                if (route != null ? route.auth : path.startsWith("/api/")) authenticate(req);
                if (route == null) throw new Fail(404, "Not found");
                reply = route.handler.handle(req);
            }
        } catch (Fail f) {
            reply = Reply.json(f.code, Map.of("message", f.getMessage()));
        } catch (Exception e) {
            reply = Reply.json(500, Map.of("message", String.valueOf(e)));
        }
        synchronized (log) {
            if (log.size() >= 10_000) log.remove(0);
            log.add(remote + " " + method + " " + path + " " + reply.code);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private void authenticate(Request req) {
        String header = req.headers.getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        if (token.isEmpty()) throw new Fail(401, "missing or malformed jwt");
        Session session = byAccess.get(token);
        if (session == null || session.accessUntil < System.currentTimeMillis()) {
            throw new Fail(401, "invalid or expired jwt");
        }
        req.user = user(session.username);
        if (req.user == null) throw new Fail(401, "invalid or expired jwt");
        req.token = token;
        settle(req.user);
    }

    // -- account core -----------------------------------------------------------------------------

    private Reply login(Request req) {
        Map<String, Object> f = req.fields();
        Map<String, Object> user = user(String.valueOf(f.get("email")));
        if (user == null || !String.valueOf(user.get("password")).equals(f.get("password"))) {
            return Reply.json(401, Map.of("error", "Unauthorized"));
        }
        return Reply.json(200, signIn(user, req));
    }

    private Reply loginMac(Request req) {
        String mac = String.valueOf(req.fields().getOrDefault("mac_addr", ""));
        for (Object u : list(data.get("users"))) {
            Map<String, Object> user = Json.object(u);
            if (!mac.isEmpty() && mac.equalsIgnoreCase(String.valueOf(user.get("mac")))) {
                return Reply.json(200, signIn(user, req));
            }
        }
        return Reply.json(200, Map.of("message", "This device is not registered"));
    }

    private Map<String, Object> signIn(Map<String, Object> user, Request req) {
        Map<String, Object> out = tokens(String.valueOf(user.get("username")), newToken());
        out.put("username", user.get("username"));
        out.put("ip_address", req.remote);
        out.putAll(vipStatus(user));
        return out;
    }

    /** Issues a new access + refresh pair for this user. */
    private Map<String, Object> tokens(String username, String login) {
        long now = System.currentTimeMillis();
        long accessSec = ((Number) data.get("access_token_seconds")).longValue();
        long refreshSec = ((Number) data.get("refresh_token_seconds")).longValue();
        Session s = new Session(username, login, newToken(), newToken(), now + accessSec * 1000, now + refreshSec * 1000);
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("access_token", s.access);
        out.put("refresh_token", s.refresh);
        out.put("token_type", "bearer");
        out.put("expires_in", accessSec);
        return out;
    }

    private Reply refresh(Request req) {
        Object token = req.fields().get("refresh_token");
        if (!(token instanceof String) || ((String) token).isEmpty()) throw new Fail(400, "refresh_token is required");
        Session old = byRefresh.remove(token);
        if (old == null || old.refreshUntil < System.currentTimeMillis()) throw new Fail(401, "invalid refresh token");
        byAccess.remove(old.access);
        return Reply.json(200, tokens(old.username, old.login));
    }

    private Reply logout(Request req) {
        Session session = byAccess.remove(req.token);
        if (session != null) byRefresh.remove(session.refresh);
        if (session != null) playing.remove(session.username + " " + session.login);
        return Reply.json(200, Map.of("message", "Successfully logged out"));
    }

    private static Map<String, Object> vipStatus(Map<String, Object> user) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("point", user.get("point"));
        out.put("vip_movie", user.get("vip_movie"));
        out.put("vip_tv", user.get("vip_tv"));
        out.put("vip_av", user.get("vip_av"));
        return out;
    }

    private static Map<String, Object> profile(Map<String, Object> user) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : new String[]{"id", "username", "mobile", "point", "vip_tv", "vip_av", "created_at"}) {
            out.put(k, user.get(k));
        }
        out.put("vip", user.get("vip_movie"));
        out.put("bank_accounts", user.getOrDefault("bank_accounts", List.of()));
        return out;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // -- settings and payments (a billing stand-in: nothing here is ever paid) ---------------------

    /** ADD_BANK {account_name (first and last name), account_no (10-12 digits), bank_id (data "banks", from 1)}. */
    private Reply addBank(Request req) {
        Map<String, Object> f = req.fields();
        String name = str(f.get("account_name")).trim(), no = str(f.get("account_no")).trim();
        int bank = toInt(f.get("bank_id"), 0);
        List<Object> banks = list(data.get("banks"));
        if (!name.matches("\\S+\\s+\\S.*") || !no.matches("\\d{10,12}") || bank < 1 || bank > banks.size()) {
            throw new Fail(422, "ข้อมูลบัญชีธนาคารไม่ถูกต้อง");
        }
        List<Object> accounts = userList(req.user, "bank_accounts");
        int id = 0;
        for (Object a : accounts) id = Math.max(id, toInt(obj(a).get("id"), 0));
        Map<String, Object> b = map("id", bank, "name_th", banks.get(bank - 1));
        accounts.add(map("id", id + 1, "bank_id", bank, "bank", b, "account_name", name, "account_no", no));
        return Reply.json(200, map("data", map("id", id + 1, "name", b.get("name_th"))));
    }

    private Reply deleteBank(Request req) {
        if (!userList(req.user, "bank_accounts").removeIf(a -> str(obj(a).get("id")).equals(req.rest))) {
            throw new Fail(404, "ไม่พบบัญชีธนาคาร");
        }
        return Reply.json(200, map("message", "ลบบัญชีธนาคารสำเร็จ"));
    }

    /** AUTH_CHANGE_PASS / AUTH_CHANGE_PASS_VIP (form): the old one must match the account's key. */
    private Reply changePassword(Request req, String key, String oldField, String newField) {
        Map<String, Object> f = req.fields();
        String next = str(f.get(newField));
        if (!str(req.user.get(key)).equals(str(f.get(oldField)))) throw new Fail(422, "รหัสผ่านเดิมไม่ถูกต้อง");
        if (next.length() < (key.equals("password") ? 6 : 4)) throw new Fail(422, "รหัสผ่านใหม่สั้นเกินไป");
        req.user.put(key, next);
        return Reply.json(200, map("message", "เปลี่ยนรหัสผ่านสำเร็จ"));
    }

    /** The bank's closing window (data payments.transfer_closed, "HH:mm-HH:mm", server clock) holds now. */
    private boolean bankClosed() {
        String w = str(obj(data.get("payments")).get("transfer_closed"));
        if (!w.matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d")) return false;
        LocalTime now = LocalTime.now(), from = LocalTime.parse(w.substring(0, 5)), till = LocalTime.parse(w.substring(6));
        if (from.equals(till)) return false; // an empty window: never closed
        return from.isBefore(till) ? now.isAfter(from) && now.isBefore(till) : now.isAfter(from) || now.isBefore(till);
    }

    private boolean transferOpen() {
        return toInt(obj(data.get("payments")).get("transfer"), 0) == 1 && !bankClosed();
    }

    /** PAYMENT_INFO: the methods data "payments" offers; transfer 0 while the bank is in its closing window. */
    private Reply paymentInfo(Request req) {
        Map<String, Object> p = obj(data.get("payments"));
        return Reply.json(200, map("close_period", map("transfer", str(p.get("transfer_closed"))),
                "pin_code", toInt(p.get("pin_code"), 0), "true_money", toInt(p.get("true_money"), 0), "transfer", transferOpen() ? 1 : 0));
    }

    /** PACKAGE_LIST (money, for transfers: 403 while transfers are closed) and ?type=point (PACKAGE_POINT_LIST). */
    private Reply packages(Request req) {
        boolean points = "point".equals(req.query.get("type"));
        if (!points && !transferOpen()) return Reply.json(403, map("error", "ปิดให้บริการโอนเงินชั่วคราว"));
        List<Object> out = new ArrayList<>();
        for (Object o : list(data.get(points ? "point_packages" : "packages"))) {
            Map<String, Object> p = Json.object(o);
            out.add(points ? map("id", p.get("id"), "title_point", p.get("title_point"), "image", imageUrl(p.get("image")),
                    "price_point", toInt(p.get("price_point"), 0), "full_name", p.get("full_name"), "is_deliver", toInt(p.get("is_deliver"), 0))
                    : map("id", p.get("id"), "title_point", p.get("title_point"), "price_point", str(p.get("price_point")),
                    "image", imageUrl(p.get("image")), "days", p.get("days")));
        }
        return Reply.json(200, map("package", out));
    }

    /** SUBMIT_PINCODE / SUBMIT_TOPUP (form): the card code is recorded in "payments"; it is not paid. */
    private Reply cardTopUp(Request req, String method, String field) {
        String code = str(req.fields().get(field)).trim();
        if (!code.matches("\\d{6,16}")) throw new Fail(422, "รหัสไม่ถูกต้อง");
        for (Object p : userList(req.user, "payments")) {
            if (code.equals(obj(p).get("code"))) throw new Fail(409, "รหัสนี้ถูกใช้แล้ว");
        }
        int id = nextPaymentId();
        userList(req.user, "payments").add(map("id", id, "method", method, "code", code, "amount", null,
                "status", "unpaid", "paid", false, "created_at", iso(OffsetDateTime.now(BKK))));
        return Reply.json(200, map("message", "ยังไม่ได้รับการชำระเงิน (รายการที่ " + id + ")", "status", "unpaid", "id", id));
    }

    /**
     * SUBMIT_TRANSFER form package: a pending transfer of the package's price to data
     * payments.payee, from the account's first bank account (402 when it has none).
     */
    private Reply transfer(Request req) {
        Map<String, Object> pack = find(data.get("packages"), str(req.fields().get("package")));
        if (!transferOpen()) return Reply.json(403, map("error", "ปิดให้บริการโอนเงินชั่วคราว"));
        if (pack == null) return Reply.json(404, map("error", "ไม่พบแพคเกจ"));
        List<Object> banks = userList(req.user, "bank_accounts");
        if (banks.isEmpty()) return Reply.json(402, map("error", "กรุณาเพิ่มบัญชีธนาคารก่อนโอนเงิน"));
        Map<String, Object> from = obj(banks.get(0)), payee = obj(obj(data.get("payments")).get("payee"));
        int id = nextPaymentId();
        String amount = str(pack.get("price_point"));
        Map<String, Object> t = map("id", id, "user_id", req.user.get("id"), "package_id", pack.get("id"), "amount", amount,
                "status", "pending", "method", "transfer", "paid", false,
                "transfer_bank", map("acc_no", str(payee.get("acc_no")), "acc_name", str(payee.get("acc_name")),
                        "bank", str(payee.get("bank")), "promptpay", str(payee.get("promptpay"))),
                "from_acc_no", from.get("account_no"), "from_bank", obj(from.get("bank")).get("name_th"),
                "qr_string", "PP" + payee.get("promptpay") + "-" + amount + "-" + id, "created_at", iso(OffsetDateTime.now(BKK)));
        userList(req.user, "payments").add(t);
        return Reply.json(200, map("data", t));
    }

    /** SUBMIT_TRANSFER/{id}: the status of one of this account's transfers ("pending" until paid, then "complete"). */
    private Reply transferStatus(Request req) {
        Map<String, Object> t = find(req.user.get("payments"), req.rest);
        if (t == null || !"transfer".equals(t.get("method"))) throw new Fail(404, "ไม่พบรายการโอนเงิน");
        return Reply.json(200, map("data", map("id", t.get("id"), "status", t.get("status"), "amount", t.get("amount"))));
    }

    /** QRCODE_V2/{qr_string}: a generated square pattern for a stored transfer's qr_string. */
    private Reply qr(Request req) throws Exception {
        boolean known = false;
        for (Object u : list(data.get("users"))) {
            for (Object p : list(obj(u).get("payments"))) known |= req.rest.equals(obj(p).get("qr_string"));
        }
        if (!known) throw new Fail(404, "Not found");
        byte[] bits = MessageDigest.getInstance("SHA-256").digest(req.rest.getBytes(StandardCharsets.UTF_8));
        return new Reply(200, "image/png", png(200, 200, (x, y) -> {
            // The pattern is no QR encoding. It is 21 by 21 modules of 8 pixels inside a 16-pixel
            // margin, each taking one bit of the SHA-256 of the qr_string, and the 441 modules
            // cycle through its 256 bits. It has no finder patterns or format data, so a QR reader
            // finds no code in it.
            int mx = x / 8 - 2, my = y / 8 - 2, n = my * 21 + mx;
            boolean dark = mx >= 0 && my >= 0 && mx < 21 && my < 21 && (bits[n / 8 % 32] >> (n % 8) & 1) == 1;
            return dark ? 0 : 0xffffff;
        }));
    }

    /** REDEEM_REQUEST {package_id}: takes a point package's price from the account's points and adds its days. */
    private Reply redeem(Request req) {
        Map<String, Object> pack = find(data.get("point_packages"), req.fields().get("package_id"));
        if (pack == null) throw new Fail(404, "ไม่พบแพคเกจ");
        int points = toInt(req.user.get("point"), 0), price = toInt(pack.get("price_point"), 0);
        if (points < price) throw new Fail(422, "คุณมี Point ไม่เพียงพอ");
        req.user.put("point", points - price);
        addDays(req.user, toInt(pack.get("days"), 0));
        userList(req.user, "redemptions").add(map("package_id", pack.get("id"), "points", price, "days", pack.get("days"),
                "created_at", iso(OffsetDateTime.now(BKK))));
        return Reply.json(200, map("message", "แลก " + pack.get("title_point") + " สำเร็จ", "point", points - price));
    }

    /**
     * Completes the account's payments that are marked paid. Nothing in this server sets "paid":
     * as the one exception a test may put "paid": true on a stored record of user "payments"
     * (through data()): the next request of that account (the transfer poll, check/vip, ...) then
     * adds the days of the record's package (a transfer's package_id; for a PIN or TrueMoney
     * record, the record's "days" if set, else those of the money package whose price equals its
     * "amount", which the test sets) to the VIP dates, lists it in the top-up history and marks it
     * "complete".
     */
    private void settle(Map<String, Object> user) {
        for (Object o : list(user.get("payments"))) {
            Map<String, Object> p = Json.object(o);
            if (!Boolean.TRUE.equals(p.get("paid")) || "complete".equals(p.get("status"))) continue;
            Map<String, Object> pack = find(data.get("packages"), p.get("package_id"));
            for (Object k : list(data.get("packages"))) {
                if (pack == null && str(obj(k).get("price_point")).equals(str(p.get("amount")))) pack = obj(k);
            }
            addDays(user, toInt(p.getOrDefault("days", obj(pack).get("days")), 0));
            userList(user, "topups").add(map("tmpay_price", str(p.get("amount")),
                    "created_at", OffsetDateTime.now(BKK).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx"))));
            p.put("status", "complete");
        }
    }

    /** Adds days to the account's movie, TV and av dates, counting from now for a date already passed. */
    private static void addDays(Map<String, Object> user, int days) {
        for (String key : new String[]{"vip_movie", "vip_tv", "vip_av"}) {
            OffsetDateTime now = OffsetDateTime.now(BKK), until = expired(user, key) ? now : OffsetDateTime.parse(str(user.get(key)));
            user.put(key, iso(until.plusDays(days).withOffsetSameInstant(BKK)));
        }
    }

    private int nextPaymentId() {
        int id = 0;
        for (Object u : list(data.get("users"))) {
            for (Object p : list(obj(u).get("payments"))) id = Math.max(id, toInt(obj(p).get("id"), 0));
        }
        return id + 1;
    }

    private static String iso(OffsetDateTime t) {
        return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
    }

    // -- sign-in extras ---------------------------------------------------------------------------

    /**
     * AUTH_OTP {mobile, action?}: a new 6-digit code and its otp_ref, valid 5 minutes. For a
     * registration the mobile must be free; for action RESET_PASSWORD it must belong to an account.
     */
    private Reply otpSend(Request req) {
        Map<String, Object> f = req.fields();
        String mobile = str(f.get("mobile")).trim(), action = str(f.get("action")).equals("RESET_PASSWORD") ? "RESET_PASSWORD" : "REGISTER";
        if (!mobile.matches("0\\d{9}")) throw new Fail(422, "เบอร์มือถือไม่ถูกต้อง");
        if (action.equals("REGISTER") && user(mobile) != null) throw new Fail(409, "เบอร์มือถือนี้สมัครสมาชิกแล้ว");
        if (action.equals("RESET_PASSWORD") && user(mobile) == null) throw new Fail(404, "ไม่พบเบอร์มือถือนี้ในระบบ");
        StringBuilder ref = new StringBuilder();
        while (ref.length() < 6) ref.append((char) ('A' + random.nextInt(26)));
        String code = String.format("%06d", random.nextInt(1_000_000));
        otps.put(ref.toString(), map("mobile", mobile, "code", code, "action", action, "until", System.currentTimeMillis() + 300_000));
        System.out.println("SMS to " + mobile + ": OTP " + code + " (ref " + ref + ")");
        return Reply.json(200, map("otp_ref", ref.toString(), "expires_in", 300));
    }

    /** Checks and uses up the OTP of this ref, which must have been sent to mobile for action. */
    private void useOtp(Map<String, Object> f, String mobile, String action) {
        Map<String, Object> o = otps.get(str(f.get("otp_ref")).replace("\"", ""));
        if (o == null || !o.get("mobile").equals(mobile) || !o.get("action").equals(action)
                || (Long) o.get("until") < System.currentTimeMillis()) {
            throw new Fail(422, "รหัสอ้างอิง OTP ไม่ถูกต้องหรือหมดอายุ");
        }
        if (!o.get("code").equals(str(f.get("otp")).trim())) throw new Fail(422, "รหัส OTP ไม่ถูกต้อง");
        otps.values().remove(o);
    }

    /** AUTH_REGISTER {username (the mobile), password, otp, otp_ref, email}: a new account, no VIP days. */
    private Reply register(Request req) {
        Map<String, Object> f = req.fields();
        String mobile = str(f.get("username")).trim(), password = str(f.get("password"));
        if (password.length() < 6) throw new Fail(422, "รหัสผ่านต้องมีอย่างน้อย 6 ตัวอักษร");
        if (user(mobile) != null) throw new Fail(409, "เบอร์มือถือนี้สมัครสมาชิกแล้ว");
        useOtp(f, mobile, "REGISTER");
        long id = 1000;
        for (Object u : list(data.get("users"))) id = Math.max(id, toInt(obj(u).get("id"), 0));
        String now = iso(OffsetDateTime.now(BKK));
        rootList("users").add(map("id", id + 1, "username", mobile, "password", password, "vip_password", "", "mobile", mobile,
                "mac", "", "point", 0, "vip_movie", now, "vip_tv", now, "vip_av", now, "created_at", now,
                "bank_accounts", new ArrayList<>(), "topups", new ArrayList<>()));
        return Reply.json(200, map("success", "สมัครสมาชิกสำเร็จ", "username", mobile));
    }

    /** RESET_PASSWORD {mobile, otp, otp_ref, password, password_confirmation}: sets the account's password. */
    private Reply resetPassword(Request req) {
        Map<String, Object> f = req.fields();
        String mobile = str(f.get("mobile")).trim(), password = str(f.get("password"));
        Map<String, Object> user = user(mobile);
        if (user == null) throw new Fail(404, "ไม่พบเบอร์มือถือนี้ในระบบ");
        if (!password.equals(str(f.get("password_confirmation")))) throw new Fail(422, "รหัสผ่านไม่ตรงกัน");
        if (password.length() < 6) throw new Fail(422, "รหัสผ่านต้องมีอย่างน้อย 6 ตัวอักษร");
        useOtp(f, mobile, "RESET_PASSWORD");
        user.put("password", password);
        return Reply.json(200, map("message", "เปลี่ยนรหัสผ่านสำเร็จ"));
    }

    /** DOWNLOAD_APK_INFO: data "update" (latestVersion, latestVersionCode, file under apk_base). */
    private Reply updateInfo(Request req) {
        Map<String, Object> u = obj(data.get("update"));
        return Reply.json(200, map("latestVersion", toInt(u.get("latestVersion"), 0), "latestVersionCode",
                str(u.get("latestVersionCode")), "url", data.get("apk_base") + str(u.get("file"))));
    }

    // -- catalogue files and players --------------------------------------------------------------

    /** A generated PNG for any image name under the image paths (a plain colour from the name). */
    private Reply image(Request req) throws IOException {
        int c = req.rest.hashCode() | 0x404040;
        return new Reply(200, "image/png", png(160, 240, (x, y) -> (x / 16 + y / 16) % 2 == 0 ? c : c & 0xe0e0e0));
    }

    /**
     * A stream or file the player is handed: title/{id}/... for a title, tv/{id}.wav for a channel.
     * 404 for an unknown one or one marked "offline": true in the catalogue; otherwise a short WAV
     * (two seconds, or the item's "seconds").
     */
    private Reply media(Request req) {
        Matcher m = Pattern.compile("(title|tv)/(\\d+)[/.].*").matcher(req.rest);
        Map<String, Object> item = !m.matches() ? null
                : find(catalogue().get(m.group(1).equals("tv") ? "tv" : "titles"), m.group(2));
        if (item == null || Boolean.TRUE.equals(item.get("offline"))) throw new Fail(404, "Not found");
        int rate = 8000, samples = rate * toInt(item.get("seconds"), 2); // stereo 16-bit: a tone left, another right
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 4).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(rate).putInt(rate * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 4);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (3000 * Math.sin(i * 2 * Math.PI * 440 / rate)));
            b.putShort((short) (3000 * Math.sin(i * 2 * Math.PI * 220 / rate)));
        }
        return new Reply(200, "audio/wav", b.array());
    }

    /**
     * STREAM_URL {id}/{season}/{episode}/{sound}: a movie, karaoke or av title with /0/0/ and one of
     * its sound names; a series with a season id of its own, an episode number that season has for
     * that sound, and the sound. 403 once the account's movie date (av: vip_av) has passed.
     */
    private Reply stream(Request req) {
        String[] p = req.rest.split("/");
        Map<String, Object> t = p.length == 4 ? title(p[0]) : null;
        if (t == null) throw new Fail(404, "Title not found");
        String sound = URLDecoder.decode(p[3], StandardCharsets.UTF_8), name = str(t.get("title"));
        String file;
        if (t.get("type").equals("series")) {
            Map<String, Object> season = find(t.get("seasons"), p[1]);
            int count = season == null ? 0 : toInt(obj(season.get("sounds")).get(sound), 0);
            int episode = toInt(p[2], 0);
            if (episode < 1 || episode > count) throw new Fail(404, "Episode not found");
            name += " S" + season.get("season_no") + " EP" + episode;
            file = p[1] + "/" + episode;
        } else {
            if (!list(t.get("sounds")).contains(sound)) throw new Fail(404, "Sound not found");
            file = "0/0";
        }
        if (expired(req.user, t.get("type").equals("av") ? "vip_av" : "vip_movie")) {
            throw new Fail(403, "VIP expired");
        }
        String ext = t.get("ext") == null ? "wav" : str(t.get("ext"));
        return Reply.json(200, map("name", name + " [" + sound + "]", "url",
                media("title/" + t.get("id") + "/" + file + "/" + sound + "." + ext),
                "enable_sub", sound.equals("TH2") ? 1 : 0, "p2p_enable", 0));
    }

    /** TV_STREAM {id}: the channel's stream; 403 once the account's TV date has passed. */
    private Reply streamTv(Request req) {
        Map<String, Object> ch = find(catalogue().get("tv"), req.rest);
        if (ch == null) throw new Fail(404, "Channel not found");
        if (expired(req.user, "vip_tv")) throw new Fail(403, "VIP TV expired");
        return Reply.json(200, map("id", ch.get("id"), "url", media("tv/" + ch.get("id") + ".wav"), "wss", "",
                "prefer", "http", "p2p_enable", "0", "sc", ch.get("code")));
    }

    /**
     * KEEPALIVE {movie_id, season_id?, episode_id?, sound_id?, last_time}: records this account's
     * place in the title (its continue-watching history, newest first). Status "OK"; the newest
     * player wins: "DUPLICATE" (not recorded) when another sign-in of the same account has kept
     * alive since this sign-in's last keep-alive, within keepalive_seconds (data, default 300).
     * 403 once the title's VIP date has passed.
     */
    private Reply keepAlive(Request req) {
        Map<String, Object> f = req.fields();
        Map<String, Object> t = title(str(f.get("movie_id")));
        if (t == null) throw new Fail(404, "Title not found");
        if (expired(req.user, t.get("type").equals("av") ? "vip_av" : "vip_movie")) throw new Fail(403, "VIP expired");
        String me = req.user.get("username") + " " + byAccess.get(req.token).login;
        long now = System.currentTimeMillis(), window = toInt(data.getOrDefault("keepalive_seconds", 300), 300) * 1000L;
        long mine = playing.getOrDefault(me, Long.MAX_VALUE);
        for (Map.Entry<String, Long> e : playing.entrySet()) {
            if (e.getKey().startsWith(req.user.get("username") + " ") && !e.getKey().equals(me)
                    && e.getValue() > mine && now - e.getValue() < window) {
                return Reply.json(200, map("status", "DUPLICATE", "message", "This account is playing on another device"));
            }
        }
        playing.put(me, now);
        List<Object> history = userList(req.user, "history");
        history.removeIf(h -> str(obj(h).get("movie_id")).equals(str(t.get("id"))));
        history.add(0, map("movie_id", t.get("id"), "season_id", f.get("season_id"), "episode_id", f.get("episode_id"),
                "sound_id", f.get("sound_id"), "last_time", f.get("last_time"), "updated_at", iso(OffsetDateTime.now(BKK))));
        return Reply.json(200, map("status", "OK"));
    }

    /** MOVIE_V3 {id}/view and SERIES_BY_ID {id}/{episode}/view: counts a view of the title. */
    private Reply view(Request req) {
        String[] p = req.rest.split("/");
        Map<String, Object> t = title(p[0]);
        if (t == null || !p[p.length - 1].equals("view")) throw new Fail(404, "Not found");
        t.put("views", toInt(t.get("views"), 0) + 1);
        return Reply.json(200, map("id", t.get("id"), "views", t.get("views")));
    }

    /** REPORT_PROBLEM {movie_id, reason, comment}: kept in data "reports". */
    private Reply report(Request req) {
        Map<String, Object> f = req.fields();
        if (title(str(f.get("movie_id"))) == null && find(catalogue().get("tv"), f.get("movie_id")) == null) {
            throw new Fail(404, "Title not found");
        }
        if (str(f.get("reason")).isBlank()) throw new Fail(422, "reason is required");
        rootList("reports").add(map("user_id", req.user.get("id"), "movie_id", f.get("movie_id"), "reason", f.get("reason"),
                "comment", f.get("comment"), "created_at", iso(OffsetDateTime.now(BKK))));
        return Reply.json(200, map("message", "success"));
    }

    // -- home and catalogue -----------------------------------------------------------------------

    /** ANNOUNCEMENT: the announcements of data whose starts..ends holds now. */
    private Reply announcements(Request req) {
        List<Object> out = new ArrayList<>();
        OffsetDateTime now = OffsetDateTime.now();
        for (Object o : list(data.get("announcements"))) {
            Map<String, Object> a = Json.object(o);
            if (now.isBefore(OffsetDateTime.parse(str(a.get("starts")))) || now.isAfter(OffsetDateTime.parse(str(a.get("ends"))))) continue;
            out.add(map("id", a.get("id"), "title", a.get("title"), "message", a.get("message"), "created_at", a.get("starts")));
        }
        return Reply.json(200, map("data", out));
    }

    /** CATEGORY_V3: every category group of the catalogue, images made absolute. */
    private Reply categories(Request req) {
        Map<String, Object> out = new LinkedHashMap<>();
        obj(catalogue().get("categories")).forEach((group, cats) -> {
            List<Object> rows = new ArrayList<>();
            for (Object c : list(cats)) {
                Map<String, Object> cat = withImage(c);
                if (cat.get("sub_category") != null) {
                    List<Object> subs = new ArrayList<>();
                    for (Object sub : list(cat.get("sub_category"))) subs.add(withImage(sub));
                    cat.put("sub_category", subs);
                }
                rows.add(cat);
            }
            out.put(group, rows);
        });
        return Reply.json(200, out);
    }

    /**
     * category/movies/{id}?type=&page=: 320 is this account's history (newest first), 321 its
     * favourites; any other id a category's titles (a category holds its sub-categories' titles).
     */
    private Reply categoryTitles(Request req) {
        String type = req.query.get("type");
        List<Object> items = new ArrayList<>();
        if (req.rest.equals("320")) {
            for (Object o : userList(req.user, "history")) {
                Map<String, Object> h = Json.object(o), t = title(str(h.get("movie_id")));
                if (t == null || !ofType(t, type)) continue;
                Map<String, Object> it = item(t), season = find(t.get("seasons"), h.get("season_id"));
                int secs = toInt(str(h.get("last_time")).replaceAll("\\..*", ""), 0);
                it.put("last_time", str(h.get("last_time")));
                it.put("watch_time", String.format("%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60));
                it.put("sub_title", season == null ? "" : "S" + season.get("season_no") + " EP" + str(h.get("episode_id")));
                for (String k : new String[]{"season_id", "episode_id", "sound_id"}) it.put(k, str(h.get(k)));
                it.put("season_no", season == null ? "" : str(season.get("season_no")));
                it.put("sound_idx", str(h.get("sound_id")));
                items.add(it);
            }
        } else if (req.rest.equals("321")) {
            items.addAll(favourites(req.user, type));
        } else {
            Set<String> ids = null;
            for (Object group : obj(catalogue().get("categories")).values()) {
                for (Object c : list(group)) {
                    Map<String, Object> cat = Json.object(c);
                    Set<String> subs = new HashSet<>();
                    for (Object sub : list(cat.get("sub_category"))) subs.add(str(obj(sub).get("id")));
                    if (str(cat.get("id")).equals(req.rest)) (ids = subs).add(req.rest);
                    else if (subs.contains(req.rest)) ids = Set.of(req.rest);
                }
            }
            if (ids == null) throw new Fail(404, "Category not found");
            for (Object o : list(catalogue().get("titles"))) {
                Map<String, Object> t = Json.object(o);
                if (ofType(t, type) && !Collections.disjoint(ids, strings(t.get("categories")))) items.add(item(t));
            }
        }
        return Reply.json(200, page(items, req));
    }

    /** movies/{type}/new: the titles of that type, newest year first. */
    private Reply newest(Request req) {
        String[] p = req.rest.split("/");
        if (p.length != 2 || !p[1].equals("new") || !List.of("movie", "series", "karaoke", "av", "vip").contains(p[0])) {
            throw new Fail(404, "Not found");
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object o : list(catalogue().get("titles"))) {
            if (ofType(Json.object(o), p[0])) found.add(Json.object(o));
        }
        found.sort((a, b) -> (str(b.get("year")) + b.get("id")).compareTo(str(a.get("year")) + a.get("id")));
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> t : found) items.add(item(t));
        return Reply.json(200, page(items, req));
    }

    /**
     * MOVIE_SEARCH_V3 ?type=&keyword=&page=: titles whose name or an actor's name holds the keyword
     * (any case); type tv searches channels, vip means av, and a type that is no title type
     * searches movies, series and karaoke. An empty keyword finds nothing.
     */
    private Reply search(Request req) {
        String type = req.query.getOrDefault("type", ""), word = req.query.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        List<Object> items = new ArrayList<>();
        if (word.isEmpty()) return Reply.json(200, page(items, req));
        if (type.equals("tv")) {
            for (Object ch : channels(null)) {
                if (str(obj(ch).get("title")).toLowerCase(Locale.ROOT).contains(word)) items.add(ch);
            }
            return Reply.json(200, page(items, req));
        }
        boolean any = !List.of("movie", "series", "karaoke", "av", "vip").contains(type);
        for (Object o : list(catalogue().get("titles"))) {
            Map<String, Object> t = Json.object(o);
            if (any ? t.get("type").equals("av") : !ofType(t, type)) continue;
            StringBuilder text = new StringBuilder(str(t.get("title")));
            for (String a : actorIds(t)) text.append('\n').append(str(obj(find(catalogue().get("actors"), a)).get("name")));
            if (text.toString().toLowerCase(Locale.ROOT).contains(word)) items.add(item(t));
        }
        return Reply.json(200, page(items, req));
    }

    /** The catalogue's channels (of one TV category, or all for null) as list items. */
    private List<Object> channels(String category) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(catalogue().get("tv"))) {
            Map<String, Object> ch = Json.object(o);
            if (category != null && !category.equals(str(ch.get("category")))) continue;
            out.add(map("id", ch.get("id"), "title", ch.get("title"), "category", str(ch.get("category")),
                    "image", imageUrl(ch.get("image")), "url2", str(ch.get("code"))));
        }
        return out;
    }

    /** tvs/category/{id}: that TV category's channels, a bare array. */
    private Reply tvCategory(Request req) {
        if (find(obj(catalogue().get("categories")).get("tv"), req.rest) == null) throw new Fail(404, "Category not found");
        return Reply.json(200, channels(req.rest));
    }

    /** football/matches/{league, 0 for all}: matches by kick-off, dated from today (Bangkok) and "day". */
    private Reply football(Request req) {
        Object leagues = obj(catalogue().get("categories")).get("football_leagues");
        if (!req.rest.equals("0") && find(leagues, req.rest) == null) throw new Fail(404, "League not found");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(catalogue().get("football"))) {
            Map<String, Object> m = Json.object(o), league = obj(find(leagues, m.get("league")));
            if (!req.rest.equals("0") && !req.rest.equals(str(m.get("league")))) continue;
            List<Object> chans = new ArrayList<>();
            for (Object id : list(m.get("channels"))) {
                Map<String, Object> ch = obj(find(catalogue().get("tv"), id));
                chans.add(map("channel_id", ch.get("id"), "name", ch.get("title"), "code", ch.get("code"),
                        "s", Boolean.TRUE.equals(ch.get("offline")) ? "0" : "1", "logo", imageUrl(ch.get("image")),
                        "category", str(ch.get("category"))));
            }
            out.add(map("id", m.get("id"), "matchname", m.get("home") + " vs " + m.get("away"),
                    "hometeam", m.get("home"), "ht_logo", imageUrl("team-" + slug(m.get("home")) + ".png"),
                    "awayteam", m.get("away"), "at_logo", imageUrl("team-" + slug(m.get("away")) + ".png"),
                    "league", league.get("title"), "league_image", imageUrl(league.get("image")),
                    "datetime", when(m), "channel", chans));
        }
        out.sort((a, b) -> str(a.get("datetime")).compareTo(str(b.get("datetime"))));
        return Reply.json(200, map("match", map("data", out)));
    }

    /** MUAY_MATCH_BY_LEAGUE: the fights, dated as the football matches are. */
    private Reply muay(Request req) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(catalogue().get("muay"))) {
            Map<String, Object> m = Json.object(o);
            List<Object> chans = new ArrayList<>();
            for (Object id : list(m.get("channels"))) {
                Map<String, Object> ch = obj(find(catalogue().get("tv"), id));
                chans.add(map("channel_id", ch.get("id"), "name", ch.get("title"), "logo", imageUrl(ch.get("image"))));
            }
            out.add(map("red_name", m.get("red_name"), "blue_name", m.get("blue_name"), "start_time", when(m), "channels", chans));
        }
        return Reply.json(200, map("match", map("data", out)));
    }

    /** PROMOTION: the promotions of data not yet ended. */
    private Reply promotions(Request req) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(data.get("promotions"))) {
            Map<String, Object> p = Json.object(o);
            if (LocalDate.parse(str(p.get("ends"))).isBefore(LocalDate.now(BKK))) continue;
            out.add(map("id", p.get("id"), "title", p.get("title"), "image_url", imageUrl(p.get("image"))));
        }
        return Reply.json(200, map("promotions", out));
    }

    /** MOVIE_FAVORITE form id, type: adds the title to this account's favourites, or removes it. */
    private Reply favorite(Request req) {
        Map<String, Object> t = title(str(req.fields().get("id")));
        if (t == null) throw new Fail(404, "Title not found");
        List<Object> favs = userList(req.user, "favorites");
        if (favs.removeIf(o -> str(obj(o).get("id")).equals(str(t.get("id"))))) {
            return Reply.json(200, map("message", "ลบออกสำเร็จ", "is_favorite", false));
        }
        favs.add(0, map("id", t.get("id"), "added_at", iso(OffsetDateTime.now(BKK))));
        return Reply.json(200, map("message", "เพิ่มหนังโปรดสำเร็จ", "is_favorite", true));
    }

    /** This account's favourite titles of a type (null or "" for all), newest first. */
    private List<Object> favourites(Map<String, Object> user, String type) {
        List<Object> out = new ArrayList<>();
        for (Object o : userList(user, "favorites")) {
            Map<String, Object> t = title(str(obj(o).get("id")));
            if (t != null && ofType(t, type)) out.add(item(t));
        }
        return out;
    }

    private boolean isFavourite(Map<String, Object> user, Object id) {
        for (Object o : userList(user, "favorites")) if (str(obj(o).get("id")).equals(str(id))) return true;
        return false;
    }

    /** HISTORY/{id}: GET this account's place in the title (empty body when none); DELETE forgets it. */
    private Reply history(Request req) {
        List<Object> history = userList(req.user, "history");
        for (Object o : history) {
            Map<String, Object> h = Json.object(o);
            if (!str(h.get("movie_id")).equals(req.rest)) continue;
            if (req.method.equals("DELETE")) {
                history.remove(o);
                return Reply.json(200, map("message", "History removed"));
            }
            return Reply.json(200, map("movie_id", h.get("movie_id"), "season_id", h.get("season_id"),
                    "episode_id", h.get("episode_id"), "sound_id", h.get("sound_id"), "last_time", h.get("last_time")));
        }
        if (req.method.equals("DELETE")) throw new Fail(404, "History not found");
        return new Reply(200, "application/json", new byte[0]);
    }

    /** APPLOG: kept in data "applogs" (the last 500). */
    private Reply appLog(Request req) {
        List<Object> logs = rootList("applogs");
        Map<String, Object> entry = map("user_id", req.user.get("id"), "created_at", iso(OffsetDateTime.now(BKK)));
        entry.putAll(req.fields());
        logs.add(entry);
        if (logs.size() > 500) logs.remove(0);
        return Reply.json(200, map("status", "OK"));
    }

    /** AUTH_VIP form password: the account's VIP password (none set: nothing unlocks). */
    private Reply vipVerify(Request req) {
        String password = str(req.fields().get("password")), own = str(req.user.get("vip_password"));
        if (own.isEmpty() || !own.equals(password)) throw new Fail(403, "รหัส VIP ไม่ถูกต้อง");
        return Reply.json(200, map("message", "ปลดล็อก VIP สำเร็จ"));
    }

    // -- movies and series ------------------------------------------------------------------------

    /** MOVIE_DETAIL_BY_ID_V3: the title with its sound names ("name"), actors, genres and favourite flag. */
    private Reply movieDetail(Request req) {
        Map<String, Object> t = title(req.rest);
        if (t == null) throw new Fail(404, "Title not found");
        Map<String, Object> out = item(t);
        out.put("name", sounds(t));
        out.put("actor_list", actors(t));
        out.put("backdrop_path", imageUrl("backdrop-" + t.get("id") + ".jpg"));
        out.put("genres", genres(t));
        out.put("description", str(t.get("description")));
        out.put("score", t.get("score"));
        out.put("is_favorite", isFavourite(req.user, t.get("id")));
        out.put("views", toInt(t.get("views"), 0));
        return Reply.json(200, out);
    }

    /** MOVIE_RECOMMEND_V3: other titles of the same type sharing a genre, most shared first (at most 12). */
    private Reply recommend(Request req) {
        Map<String, Object> t = title(req.rest);
        if (t == null) throw new Fail(404, "Title not found");
        Set<String> genres = strings(t.get("genres"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object o : list(catalogue().get("titles"))) {
            Map<String, Object> other = Json.object(o);
            if (other != t && other.get("type").equals(t.get("type")) && !Collections.disjoint(genres, strings(other.get("genres")))) found.add(other);
        }
        java.util.function.ToIntFunction<Map<String, Object>> shared = o -> {
            Set<String> g = strings(o.get("genres"));
            g.retainAll(genres);
            return g.size();
        };
        found.sort((a, b) -> shared.applyAsInt(b) - shared.applyAsInt(a));
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> o : found.subList(0, Math.min(12, found.size()))) items.add(item(o));
        return Reply.json(200, map("movie", map("current_page", 1, "last_page", 1, "data", items)));
    }

    /** The genre, actor and year grids: the titles passing keep (and ?type=), paged. */
    private Reply grid(Request req, java.util.function.Predicate<Map<String, Object>> keep) {
        List<Object> items = new ArrayList<>();
        for (Object o : list(catalogue().get("titles"))) {
            Map<String, Object> t = Json.object(o);
            if (ofType(t, req.query.get("type")) && keep.test(t)) items.add(item(t));
        }
        return Reply.json(200, page(items, req));
    }

    /** SERIES_BY_ID: a series with its seasons, genres and actors. */
    private Reply seriesDetail(Request req) {
        Map<String, Object> t = title(req.rest);
        if (t == null || !t.get("type").equals("series")) throw new Fail(404, "Series not found");
        List<Object> seasons = new ArrayList<>();
        for (Object o : list(t.get("seasons"))) {
            Map<String, Object> season = Json.object(o);
            seasons.add(map("id", season.get("id"), "season_no", str(season.get("season_no")),
                    "poster", imageUrl("season-" + season.get("id") + ".jpg"), "sounds", new ArrayList<>(obj(season.get("sounds")).keySet())));
        }
        Map<String, Object> out = item(t);
        out.putAll(map("backdrop", imageUrl("backdrop-" + t.get("id") + ".jpg"), "poster", imageUrl("poster-" + t.get("id") + ".jpg"),
                "rating", str(t.get("score")), "description", str(t.get("description")),
                "is_favorite", isFavourite(req.user, t.get("id")), "seasons", seasons, "genres", genres(t),
                "actors", actors(t), "views", toInt(t.get("views"), 0)));
        return Reply.json(200, out);
    }

    /**
     * SEASON2_V3 (byName): {id, poster, sounds: [{name, episodes?}]} (a sound without episodes has
     * no list); SEASON_V3: {id, season_no, poster, sounds, episodes} of its first sound with episodes.
     */
    private Map<String, Object> season(String id, boolean byName) {
        for (Object o : list(catalogue().get("titles"))) {
            Map<String, Object> season = find(Json.object(o).get("seasons"), id);
            if (season == null) continue;
            List<Object> sounds = new ArrayList<>(), first = null;
            for (Map.Entry<String, Object> e : obj(season.get("sounds")).entrySet()) {
                List<Object> episodes = new ArrayList<>();
                for (int n = 1; n <= toInt(e.getValue(), 0); n++) {
                    episodes.add(map("id", id + String.format("%02d", n), "episode_id", String.valueOf(n),
                            "title", "ตอนที่ " + n, "description", Json.object(o).get("title") + " ตอนที่ " + n,
                            "poster", imageUrl("episode-" + id + "-" + n + ".jpg"),
                            "release_date", LocalDate.of(toInt(Json.object(o).get("year"), 2020), 1, 1).plusWeeks(n - 1).toString(),
                            "rating", str(Json.object(o).get("score")), "runtime", "45"));
                }
                if (first == null && !episodes.isEmpty()) first = episodes;
                sounds.add(episodes.isEmpty() ? map("name", e.getKey()) : map("name", e.getKey(), "episodes", episodes));
            }
            Map<String, Object> out = map("id", season.get("id"), "season_no", str(season.get("season_no")),
                    "poster", imageUrl("season-" + id + ".jpg"));
            if (byName) out.put("sounds", sounds);
            else out.putAll(map("sounds", new ArrayList<>(obj(season.get("sounds")).keySet()), "episodes", first == null ? List.of() : first));
            return out;
        }
        throw new Fail(404, "Season not found");
    }

    // -- catalogue helpers ------------------------------------------------------------------------

    /** A title as the lists show it. */
    private Map<String, Object> item(Map<String, Object> t) {
        return map("id", t.get("id"), "title", t.get("title"), "image", imageUrl(t.getOrDefault("image", "poster-" + t.get("id") + ".jpg")),
                "type", t.get("type"), "year", str(t.get("year")), "poster_tag", str(t.get("poster_tag")), "sound", sounds(t),
                "watch_time", "", "sub_title", "");
    }

    /** The title's sound names; a series': those of its seasons that have episodes. */
    private static List<Object> sounds(Map<String, Object> t) {
        if (!"series".equals(t.get("type"))) return new ArrayList<>(list(t.get("sounds")));
        Set<Object> names = new java.util.LinkedHashSet<>();
        for (Object season : list(t.get("seasons"))) {
            obj(obj(season).get("sounds")).forEach((name, count) -> {
                if (toInt(count, 0) > 0) names.add(name);
            });
        }
        return new ArrayList<>(names);
    }

    /** The title's actors ("actors": [[actor id, character], ...]) as the detail pages read them. */
    private List<Object> actors(Map<String, Object> t) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(t.get("actors"))) {
            Map<String, Object> a = obj(find(catalogue().get("actors"), list(o).get(0)));
            out.add(map("id", a.get("id"), "name", a.get("name"), "charactor_name", list(o).get(1), "profile_path", imageUrl(a.get("image"))));
        }
        return out;
    }

    private List<String> actorIds(Map<String, Object> t) {
        List<String> out = new ArrayList<>();
        for (Object o : list(t.get("actors"))) out.add(str(list(o).get(0)));
        return out;
    }

    private List<Object> genres(Map<String, Object> t) {
        List<Object> out = new ArrayList<>();
        for (Object id : list(t.get("genres"))) {
            Map<String, Object> g = obj(find(catalogue().get("genres"), id));
            out.add(map("id", g.get("id"), "title_category", g.get("title"), "image", imageUrl(g.get("image"))));
        }
        return out;
    }

    /** Whether a title is of the asked type: vip means av; no type, or one that is no title type, passes all. */
    private static boolean ofType(Map<String, Object> t, String type) {
        String want = "vip".equals(type) ? "av" : type;
        return want == null || !List.of("movie", "series", "karaoke", "av").contains(want) || want.equals(t.get("type"));
    }

    /** One page (?page=, size ?perPage= or the catalogue's page_size) as {"movie": {last_page, data, ...}}. */
    private Map<String, Object> page(List<Object> items, Request req) {
        int per = toInt(req.query.get("perPage"), toInt(catalogue().get("page_size"), 10));
        per = per < 1 ? 10 : per;
        int last = Math.max(1, (items.size() + per - 1) / per), page = Math.max(1, toInt(req.query.get("page"), 1));
        List<Object> rows = page > last ? List.of() : items.subList((page - 1) * per, Math.min(items.size(), page * per));
        return map("movie", map("current_page", page, "last_page", last, "per_page", per, "total", items.size(),
                "data", new ArrayList<>(rows)));
    }

    /** A match's or fight's time: today in Bangkok plus its "day", at its "time", as yyyy-MM-dd'T'HH:mm:ss+0700. */
    private static String when(Map<String, Object> m) {
        return OffsetDateTime.of(LocalDate.now(BKK).plusDays(toInt(m.get("day"), 0)), LocalTime.parse(str(m.get("time"))), BKK)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx"));
    }

    private static String slug(Object name) {
        return str(name).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    }

    private Map<String, Object> withImage(Object value) {
        Map<String, Object> out = new LinkedHashMap<>(Json.object(value));
        out.put("image", imageUrl(out.get("image")));
        return out;
    }

    /** The list under key in the user's record, made if absent. */
    @SuppressWarnings("unchecked")
    private static List<Object> userList(Map<String, Object> user, String key) {
        if (!(user.get(key) instanceof List)) user.put(key, new ArrayList<>());
        return (List<Object>) user.get(key);
    }

    private List<Object> rootList(String key) {
        return userList(data, key);
    }

    private static Set<String> strings(Object values) {
        Set<String> out = new HashSet<>();
        for (Object v : list(values)) out.add(str(v));
        return out;
    }

    // -- outside servers --------------------------------------------------------------------------

    /** RFC 8484: A 127.0.0.1 for the served names, no records for other types, NXDOMAIN otherwise. */
    private Reply dns(Request req) {
        byte[] q = req.method.equals("POST") ? req.body : Base64.getUrlDecoder().decode(req.query.getOrDefault("dns", ""));
        if (q.length < 12) throw new Fail(400, "bad dns message");
        StringBuilder name = new StringBuilder();
        int i = 12;
        while (i < q.length && q[i] != 0) {
            int len = q[i] & 0xff;
            if (name.length() > 0) name.append('.');
            name.append(new String(q, i + 1, len, StandardCharsets.US_ASCII));
            i += len + 1;
        }
        int end = i + 5; // the root label, then type and class
        if (end > q.length) throw new Fail(400, "bad dns question");
        int type = ((q[i + 1] & 0xff) << 8) | (q[i + 2] & 0xff);
        boolean served = names.contains(name.toString().toLowerCase(Locale.ROOT));
        boolean answer = served && type == 1;
        ByteBuffer out = ByteBuffer.allocate(end + 16);
        out.put(q, 0, 2); // id
        out.put((byte) (0x80 | (q[2] & 0x79))); // QR, opcode and RD copied
        out.put((byte) (0x80 | (served ? 0 : 3))); // RA; NOERROR or NXDOMAIN
        out.putShort((short) 1).putShort((short) (answer ? 1 : 0)).putShort((short) 0).putShort((short) 0);
        // Only the first question is copied after the header, so additional records sent with the
        // query, such as an EDNS OPT record, are left out and the reply carries no EDNS data. A
        // second question, if any, is dropped, while QDCOUNT is still set to 1.
        out.put(q, 12, end - 12);
        if (answer) {
            out.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4);
            out.put(new byte[]{127, 0, 0, 1});
        }
        return new Reply(200, "application/dns-message", Arrays.copyOf(out.array(), out.position()));
    }

    /** The WARP-style registration: a new device with its own address, and a loopback peer. */
    private Reply registerDevice(Request req) {
        Map<String, Object> f = req.fields();
        Object key = f.get("key");
        if (!(key instanceof String) || Base64.getDecoder().decode((String) key).length != 32 || f.get("tos") == null) {
            throw new Fail(400, "key and tos are required");
        }
        Map<String, Object> warp = Json.object(data.get("warp"));
        String id = UUID.randomUUID().toString();
        String address;
        synchronized (devices) {
            address = warp.get("address_prefix") + String.valueOf(((Number) warp.get("first_address")).intValue() + devices.size());
            devices.put(id, Map.of("key", key, "address", address));
        }
        Map<String, Object> endpoint = new LinkedHashMap<>();
        endpoint.put("host", warp.get("endpoint_host"));
        endpoint.put("v4", warp.get("endpoint_v4"));
        Map<String, Object> peer = new LinkedHashMap<>();
        peer.put("public_key", warp.get("peer_public_key"));
        peer.put("endpoint", endpoint);
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("interface", Map.of("addresses", Map.of("v4", address)));
        config.put("peers", List.of(peer));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", id);
        out.put("token", newToken());
        out.put("key", key);
        out.put("config", config);
        return Reply.json(200, out);
    }

    /** ipapi.co/json/: the entry of data "isp" whose network holds the caller's address. */
    private Reply isp(Request req) throws Exception {
        // The public lookup answers any public address from its own database. Here only an address
        // inside a network listed in data "isp" gets an answer, made of that entry's fields with
        // "ip" and "version" added. The first matching network wins, and every other address gets
        // 404.
        byte[] caller = InetAddress.getByName(req.remote).getAddress();
        for (Object e : list(data.get("isp"))) {
            Map<String, Object> entry = Json.object(e);
            String[] cidr = String.valueOf(entry.get("network")).split("/");
            byte[] net = InetAddress.getByName(cidr[0]).getAddress();
            int bits = Integer.parseInt(cidr[1]);
            boolean match = net.length == caller.length;
            for (int b = 0; match && b < bits; b++) {
                match = ((net[b / 8] ^ caller[b / 8]) & (0x80 >> (b % 8))) == 0;
            }
            if (match) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("ip", req.remote);
                out.put("version", caller.length == 4 ? "IPv4" : "IPv6");
                out.putAll(entry);
                return Reply.json(200, out);
            }
        }
        return Reply.json(404, Map.of("ip", req.remote, "error", true, "reason", "No data for this address"));
    }

    /** /assets/test/3MB.ts and the like: that many bytes of a transport-stream-like pattern. */
    private Reply speedFile(Request req) {
        Matcher m = Pattern.compile("(\\d+)(KB|MB)\\.ts").matcher(req.rest);
        if (!m.matches()) throw new Fail(404, "Not found");
        int size = Integer.parseInt(m.group(1)) * (m.group(2).equals("MB") ? 1 << 20 : 1 << 10);
        if (size > 64 << 20) throw new Fail(404, "Not found");
        byte[] body = new byte[size];
        // Only the sync byte 0x47 at the start of each 188-byte packet follows MPEG-TS. The other
        // bytes are the low bits of a running counter, not packet headers or media, so the file
        // serves for timing a download and not for playback.
        for (int i = 0; i < size; i++) body[i] = i % 188 == 0 ? 0x47 : (byte) i; // 188-byte packets
        return new Reply(200, "video/mp2t", body);
    }

    /** A file of data "apks": a small archive naming what it stands in for. */
    private Reply apkFile(Request req) throws IOException {
        for (Object a : list(data.get("apks"))) {
            Map<String, Object> apk = Json.object(a);
            if (req.rest.equals(apk.get("file"))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The archive holds a single text entry and no AndroidManifest.xml, code or
                // signature, so Android's package installer would reject it; it can be downloaded
                // but not installed.
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    zip.putNextEntry(new ZipEntry("STAND-IN.txt"));
                    zip.write(("Stand-in for " + apk.get("file") + ": package " + apk.get("package")
                            + " version " + apk.get("version") + "\n").getBytes(StandardCharsets.UTF_8));
                }
                return new Reply(200, "application/vnd.android.package-archive", bytes.toByteArray());
            }
        }
        throw new Fail(404, "Not found");
    }

    // -- small helpers ----------------------------------------------------------------------------

    private Map<String, Object> catalogue() {
        return Json.object(data.get("catalogue"));
    }

    private Map<String, Object> title(String id) {
        return find(catalogue().get("titles"), id);
    }

    /** The element of a list of objects whose "id" reads as id, or null. */
    private static Map<String, Object> find(Object items, Object id) {
        for (Object o : list(items)) {
            if (o instanceof Map && String.valueOf(((Map<?, ?>) o).get("id")).equals(String.valueOf(id))) return Json.object(o);
        }
        return null;
    }

    /** An absolute image URL: names without a scheme are under the catalogue's image_base; "" stays "". */
    private String imageUrl(Object name) {
        String s = str(name);
        return s.isEmpty() || s.startsWith("http") ? s : catalogue().get("image_base") + s;
    }

    private String media(String path) {
        return catalogue().get("media_base") + path;
    }

    /** True when the user's date under key (ISO-8601 with offset) has passed or can't be read. */
    private static boolean expired(Map<String, Object> user, String key) {
        try {
            return OffsetDateTime.parse(str(user.get(key))).isBefore(OffsetDateTime.now());
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1]);
        return out;
    }

    private static Map<String, Object> obj(Object value) {
        return value instanceof Map ? Json.object(value) : new LinkedHashMap<>();
    }

    private static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static int toInt(Object value, int otherwise) {
        try {
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(str(value).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** A w x h RGB PNG, colour per pixel from rgb. */
    static byte[] png(int w, int h, java.util.function.IntBinaryOperator rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    int c = rgb.applyAsInt(x, y);
                    z.write(new byte[]{(byte) (c >> 16), (byte) (c >> 8), (byte) c});
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] typed = ByteBuffer.allocate(4 + body.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(body).array();
        CRC32 crc = new CRC32();
        crc.update(typed);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(typed);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : List.of();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** A small JSON reader and writer: objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
    public static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        public static Object parse(String text) {
            Json j = new Json(text);
            try {
                Object value = j.value();
                j.space();
                if (j.i != text.length()) throw new Fail(400, "trailing characters in JSON");
                return value;
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                throw new Fail(400, "bad JSON: " + e.getMessage());
            }
        }

        @SuppressWarnings("unchecked")
        public static Map<String, Object> object(Object value) {
            if (!(value instanceof Map)) throw new Fail(400, "JSON object expected");
            return (Map<String, Object>) value;
        }

        public static String write(Object v) {
            StringBuilder out = new StringBuilder();
            write(v, out);
            return out.toString();
        }

        private static void write(Object v, StringBuilder out) {
            if (v == null || v instanceof Boolean || v instanceof Number) {
                out.append(v);
            } else if (v instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), out);
                    out.append(':');
                    write(e.getValue(), out);
                }
                out.append('}');
            } else if (v instanceof List) {
                out.append('[');
                for (int k = 0; k < ((List<?>) v).size(); k++) {
                    if (k > 0) out.append(',');
                    write(((List<?>) v).get(k), out);
                }
                out.append(']');
            } else {
                out.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            }
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw new Fail(400, "unexpected end of JSON");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new Fail(400, "bad JSON object");
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new Fail(400, "bad JSON array");
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw new Fail(400, "bad JSON value at " + start);
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: out.append(e);
                }
            }
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new Fail(400, "'" + c + "' expected in JSON at " + i);
            i++;
        }
    }
}
