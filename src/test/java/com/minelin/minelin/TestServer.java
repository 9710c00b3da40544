package com.minelin.minelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.minelin.minelin.network.HttpClientUtil;
import com.minelin.minelin.network.PrefsTokenStore;

import org.conscrypt.Conscrypt;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import stubserver.LocalServer;

/**
 * Starts the local server (stubs/server) once per test JVM, and waits for main-looper results. The
 * server lives in the Robolectric sandbox's class loader, so every test shares one sandbox config
 * (robolectric.properties); a second sandbox would try to bind port 443 again.
 */
public final class TestServer {
    private static LocalServer server;

    /** Started lazily: inside Robolectric the server needs Conscrypt's TLS. */
    public static synchronized LocalServer get() {
        try {
            if (server == null) server = LocalServer.start(443, Conscrypt.newProvider());
            return server;
        } catch (Exception e) {
            throw new AssertionError("local server did not start", e);
        }
    }

    /** Idles the paused main looper until result gives a value, for at most 10 s. */
    public static <T> T await(Supplier<T> result) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            if (value != null) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("no result within 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** One HttpClientUtil call's outcome: code 200 for onSuccess, else onFailure's code. */
    public static final class Reply {
        public final int code;
        public final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    public static Reply call(Consumer<HttpClientUtil.HttpCallback> request) {
        get();
        AtomicReference<Reply> out = new AtomicReference<>();
        request.accept(new HttpClientUtil.HttpCallback() {
            @Override public void onSuccess(String response) { out.set(new Reply(200, response)); }
            @Override public void onFailure(int code, String error) { out.set(new Reply(code, error)); }
        });
        return await(out::get);
    }

    private static int accounts;

    /**
     * A new account of the server's, a copy of 0811111111 (valid VIP dates, VIP password 1234) with
     * its own history, favourites and sessions, so tests don't see each other's state. Its username
     * and mobile is returned; its password is "secret123".
     */
    @SuppressWarnings("unchecked")
    public static String newAccount() {
        LocalServer s = get();
        synchronized (s.data()) {
            Map<String, Object> user = new LinkedHashMap<>();
            // Only the plain fields: lists (history, favourites, payments...) start empty.
            s.user("0811111111").forEach((k, v) -> {
                if (!(v instanceof List) && !(v instanceof Map)) user.put(k, v);
            });
            String name = String.format("09%08d", ++accounts);
            user.put("id", 5000L + accounts);
            user.put("username", name);
            user.put("mobile", name);
            user.put("mac", "");
            user.put("bank_accounts", new ArrayList<>());
            user.put("topups", new ArrayList<>());
            ((List<Object>) s.data().get("users")).add(user);
            return name;
        }
    }

    /** Signs in through AUTH_LOGIN and stores the token pair, as the login screen does. */
    public static void signIn(String username, String password) throws Exception {
        String body = new JSONObject().put("email", username).put("password", password)
                .put("mac_address", "02:00:00:00:00:00").toString();
        Reply reply = call(cb -> HttpClientUtil.post(ApiNetwork.AUTH_LOGIN, body, cb));
        assertEquals(reply.body, 200, reply.code);
        JSONObject json = new JSONObject(reply.body);
        new PrefsTokenStore().save(json.getString("access_token"), json.getString("refresh_token"));
    }
}
