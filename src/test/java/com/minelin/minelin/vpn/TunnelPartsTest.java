/*
 * Tests the tunnel's parts one at a time. TunnelProxySelector's pure routing decision and its
 * blocking select run against a tunnel whose state the test sets. EndpointPool's ordering of
 * candidate endpoints, WarpRegistrar's request and reply parsing with a fake HTTP function, and
 * PrefsTunnelStore's move of old preference keys are each checked on their own. The proxy address
 * is only compared, never connected to.
 */
package com.minelin.minelin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TunnelPartsTest {
    /**
     * Compared against select's result only; nothing connects to it.
     */
    private static final Proxy PROXY = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9));
    private static final URI API = URI.create("https://api.streamhub.example/");

    /** A tunnel whose state the test sets. */
    private static final class FakeTunnel implements TunnelProxySelector.Tunnel {
        volatile boolean enabled = true;
        volatile TunnelState state = TunnelState.CONNECTING;
        @Override public boolean isEnabled() { return enabled; }
        @Override public TunnelState getState() { return state; }
        /**
         * Hands out the proxy only in states TunnelPolicy calls usable, like the real controller.
         */
        @Override public Proxy getProxy() { return TunnelPolicy.proxyUsable(state) ? PROXY : null; }
    }

    @Test
    public void selectorRoutesByStateAndThread() {
        // Disabled always goes direct, even when connected; RECONNECTING still proxies. The third
        // argument changes only the CONNECTING case here: false gives WAIT, true gives DIRECT.
        assertEquals(TunnelProxySelector.Route.DIRECT, TunnelProxySelector.decide(false, TunnelState.CONNECTED, false));
        assertEquals(TunnelProxySelector.Route.PROXY, TunnelProxySelector.decide(true, TunnelState.CONNECTED, true));
        assertEquals(TunnelProxySelector.Route.PROXY, TunnelProxySelector.decide(true, TunnelState.RECONNECTING, false));
        assertEquals(TunnelProxySelector.Route.WAIT, TunnelProxySelector.decide(true, TunnelState.CONNECTING, false));
        assertEquals(TunnelProxySelector.Route.DIRECT, TunnelProxySelector.decide(true, TunnelState.CONNECTING, true));
        assertEquals(TunnelProxySelector.Route.DIRECT, TunnelProxySelector.decide(true, TunnelState.DIRECT, false));
    }

    @Test
    public void selectWaitsOutConnectingUntilAChangeOrTheBound() throws Exception {
        FakeTunnel tunnel = new FakeTunnel();
        long start = System.nanoTime();
        // The state stays CONNECTING, so select blocks for its 200 ms bound and then returns
        // NO_PROXY; the 190 ms check leaves room for timer slack.
        assertEquals(List.of(Proxy.NO_PROXY),
                new TunnelProxySelector(tunnel, () -> false, Runnable::run, 200).select(API));
        assertTrue(System.nanoTime() - start >= 190_000_000L);

        AtomicInteger evictions = new AtomicInteger();
        // With a 5000 ms bound, another thread switches to CONNECTED after 100 ms and notifies the
        // selector. select must wake with the proxy well before the bound, and the change runs the
        // registered eviction once through the inline executor.
        TunnelProxySelector selector = new TunnelProxySelector(tunnel, () -> false, Runnable::run, 5000);
        selector.addEviction(evictions::incrementAndGet);
        Thread connect = new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            tunnel.state = TunnelState.CONNECTED;
            selector.onTunnelStateChanged(TunnelState.CONNECTED);
        });
        start = System.nanoTime();
        connect.start();
        assertEquals(List.of(PROXY), selector.select(API));
        assertTrue(System.nanoTime() - start < 3_000_000_000L);
        connect.join();
        assertEquals(1, evictions.get());
    }

    @Test
    public void endpointPoolOrdersPortsThenHostWithLastGoodFirst() {
        WarpConfig config = new WarpConfig("k", "p", "a", "engage.example:2408", "10.0.0.1", "i", "t", 0);
        // With no last good endpoint, the peer address comes first on ports 2408, 500, 1701 and
        // 4500, then the host name.
        assertEquals(List.of("10.0.0.1:2408", "10.0.0.1:500", "10.0.0.1:1701", "10.0.0.1:4500",
                "engage.example:2408"), EndpointPool.ordered(config, null));
        // A last good endpoint of the same peer moves to the front, and the rest keep their order.
        assertEquals(List.of("10.0.0.1:1701", "10.0.0.1:2408", "10.0.0.1:500", "10.0.0.1:4500",
                "engage.example:2408"), EndpointPool.ordered(config, "10.0.0.1:1701"));
        // A last good endpoint of an older identity is ignored.
        assertEquals("10.0.0.1:2408", EndpointPool.ordered(config, "10.9.9.9:500").get(0));
        WarpConfig noPeer = new WarpConfig("k", "p", "a", "engage.example:2408", "", "i", "t", 0);
        // With an empty peer address only the host endpoint is left.
        assertEquals(List.of("engage.example:2408"), EndpointPool.ordered(noPeer, null));
    }

    @Test
    public void registrarPostsThePublicKeyAndParsesTheReply() throws Exception {
        Map<String, String> sent = new HashMap<>();
        // Records the URL, body and headers it is given and returns a fixed reply. The reply's
        // peer v4 carries ":0", which parsing must strip to leave the bare address.
        WarpRegistrar.Http http = (url, body, headers) -> {
            sent.put("url", url);
            sent.put("body", body);
            sent.putAll(headers);
            return "{\"id\":\"dev1\",\"token\":\"t1\",\"config\":{\"interface\":{\"addresses\":{\"v4\":\"172.16.0.2\"}},"
                    + "\"peers\":[{\"public_key\":\"PEER\",\"endpoint\":{\"host\":\"engage.example:2408\",\"v4\":\"10.0.0.7:0\"}}]}}";
        };
        // The clock gives 0, so the terms-of-service time sent is the epoch.
        WarpConfig config = new WarpRegistrar(http, new GoTunnelEngine(), () -> 0L).register();

        assertEquals(WarpRegistrar.REG_URL, sent.get("url"));
        JSONObject body = new JSONObject(sent.get("body"));
        // Only the public half of a fresh key pair is sent; the private half stays in the config.
        assertEquals(44, body.getString("key").length());
        // 44 characters is the Base64 length of a 32-byte key.
        assertEquals(44, config.privateKey.length());
        assertFalse(body.getString("key").equals(config.privateKey));
        assertEquals("1970-01-01T00:00:00.000Z", body.getString("tos"));
        assertEquals(WarpRegistrar.CLIENT_VERSION, sent.get("CF-Client-Version"));
        assertEquals("PEER", config.peerPublicKey);
        assertEquals("172.16.0.2", config.addressV4);
        assertEquals("engage.example:2408", config.endpointHost);
        assertEquals("10.0.0.7", config.peerV4);
        assertEquals("dev1", config.accountId);
        assertEquals("t1", config.token);
        // A reply without peers is an error, not a config.
        try {
            // An empty peers array must make parse throw JSONException rather than return a
            // config.
            WarpRegistrar.parse("{\"id\":\"a\",\"token\":\"b\",\"config\":{\"peers\":[]}}", "k", 0);
            throw new AssertionError("parsed a reply without peers");
        } catch (org.json.JSONException expected) {
        }
    }

    @Test
    public void storeMovesOldKeysOnceAndNeverOverwritesNewerOnes() {
        Context app = RuntimeEnvironment.getApplication();
        Prefs.putString(PrefsTunnelStore.KEY_PRIVATE_KEY, "old-key");
        Prefs.putString(PrefsTunnelStore.KEY_PEER_V4, "10.0.0.3");
        Prefs.putString(PrefsTunnelStore.KEY_LAST_GOOD_ENDPOINT, "10.0.0.3:500");
        // Constructing the store with old keys in Prefs moves them: the loaded config and last
        // good endpoint carry the old values, and the old private key entry is emptied.
        PrefsTunnelStore store = new PrefsTunnelStore(app);
        WarpConfig moved = store.loadConfig();
        assertEquals("old-key", moved.privateKey);
        assertEquals("10.0.0.3", moved.peerV4);
        assertEquals("10.0.0.3:500", store.lastGoodEndpoint());
        assertEquals("", Prefs.getString(PrefsTunnelStore.KEY_PRIVATE_KEY, ""));

        // Old keys written again later do not replace the private file's.
        Prefs.putString(PrefsTunnelStore.KEY_PRIVATE_KEY, "stale-key");
        // Once moved, the store ignores the old key, so a value written there later stays in Prefs
        // unread.
        assertEquals("old-key", new PrefsTunnelStore(app).loadConfig().privateKey);
        assertEquals("stale-key", Prefs.getString(PrefsTunnelStore.KEY_PRIVATE_KEY, ""));
        assertFalse(PrefsTunnelStore.shouldMigrate("", ""));
    }
}
