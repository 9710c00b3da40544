// Stand-in for the servers the app calls, none of which can be had here: its API server
// (api.streamhub.example and the other API host names the code used for it), the DNS-over-HTTPS
// resolver, the WARP-style device registration (api.cloudflareclient.com), the ISP lookup
// (ipapi.co), the speed-test file and the APK download links. JDK only. Its data is data.json
// beside this file; changes live in memory. It answers by path whatever name the request used (the
// names it serves are those in the hosts file beside it, all resolving to 127.0.0.1).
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
        final String username, access, refresh;
        volatile long accessUntil, refreshUntil;

        Session(String username, String access, String refresh, long accessUntil, long refreshUntil) {
            this.username = username;
            this.access = access;
            this.refresh = refresh;
            this.accessUntil = accessUntil;
            this.refreshUntil = refreshUntil;
        }
    }

    private final Map<String, Object> data;
    private final Set<String> names = new HashSet<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Prefix routes ("/path/*"), longest prefix first. */
    private final Map<String, Route> prefixes = Collections.synchronizedMap(
            new TreeMap<>((a, b) -> a.length() != b.length() ? b.length() - a.length() : a.compareTo(b)));
    private final Map<String, Session> byAccess = new ConcurrentHashMap<>();
    private final Map<String, Session> byRefresh = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<>();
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
        // catalogue files and players
        open("GET", "/assets/images/*", this::image);
        open("GET", "/images/*", this::image);
        open("GET", "/media/*", this::media);
        api("GET", "/api/v3/stream/*", this::stream);
        api("GET", "/api/v3/streamtv/*", this::streamTv);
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
        // Repeated slashes count as one, as most web servers treat them.
        String path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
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
        return Reply.json(401, Map.of("message", "This device is not registered"));
    }

    private Map<String, Object> signIn(Map<String, Object> user, Request req) {
        Map<String, Object> out = tokens(String.valueOf(user.get("username")));
        out.put("username", user.get("username"));
        out.put("ip_address", req.remote);
        out.putAll(vipStatus(user));
        return out;
    }

    /** Issues a new access + refresh pair for this user. */
    private Map<String, Object> tokens(String username) {
        long now = System.currentTimeMillis();
        long accessSec = ((Number) data.get("access_token_seconds")).longValue();
        long refreshSec = ((Number) data.get("refresh_token_seconds")).longValue();
        Session s = new Session(username, newToken(), newToken(), now + accessSec * 1000, now + refreshSec * 1000);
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
        return Reply.json(200, tokens(old.username));
    }

    private Reply logout(Request req) {
        Session session = byAccess.remove(req.token);
        if (session != null) byRefresh.remove(session.refresh);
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

    // -- catalogue files and players --------------------------------------------------------------

    /** A generated PNG for any image name under the image paths (a plain colour from the name). */
    private Reply image(Request req) throws IOException {
        int c = req.rest.hashCode() | 0x404040;
        return new Reply(200, "image/png", png(160, 240, (x, y) -> (x / 16 + y / 16) % 2 == 0 ? c : c & 0xe0e0e0));
    }

    /**
     * A stream or file the player is handed: title/{id}/... for a title, tv/{id}.wav for a channel.
     * 404 for an unknown one or one marked "offline": true in the catalogue; otherwise a short WAV.
     */
    private Reply media(Request req) {
        Matcher m = Pattern.compile("(title|tv)/(\\d+)[/.].*").matcher(req.rest);
        Map<String, Object> item = !m.matches() ? null
                : find(catalogue().get(m.group(1).equals("tv") ? "tv" : "titles"), m.group(2));
        if (item == null || Boolean.TRUE.equals(item.get("offline"))) throw new Fail(404, "Not found");
        int rate = 8000, samples = rate * 2; // two seconds, stereo 16-bit: a tone left, another right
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
        for (int i = 0; i < size; i++) body[i] = i % 188 == 0 ? 0x47 : (byte) i; // 188-byte packets
        return new Reply(200, "video/mp2t", body);
    }

    /** A file of data "apks": a small archive naming what it stands in for. */
    private Reply apkFile(Request req) throws IOException {
        for (Object a : list(data.get("apks"))) {
            Map<String, Object> apk = Json.object(a);
            if (req.rest.equals(apk.get("file"))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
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
