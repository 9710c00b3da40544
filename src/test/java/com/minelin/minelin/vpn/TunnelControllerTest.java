/*
 * Tests TunnelController with each collaborator replaced. Registration counts calls and gives the
 * Nth config the peer address 10.0.0.N. The scheduler records each task and delay and returns a
 * cancel that removes the task, and both executors run work inline, so connecting and failover
 * finish inside setEnabled or reportFailure. Tests move time by changing `now` and firing recorded
 * timers by hand, and a listener records every state change. The store is the real Prefs-backed
 * one, and one test runs the real Go engine.
 */
package com.minelin.minelin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TunnelControllerTest {
    private static final long HOUR = 60L * 60L * 1000L;

    private final List<Runnable> timers = new ArrayList<>();
    private final List<Long> delays = new ArrayList<>();
    private final List<TunnelState> states = new ArrayList<>();
    /**
     * Clock in milliseconds read by the controller; register() stamps each config with it, and
     * tests move it forward to pass the re-registration hour.
     */
    private long now = 10 * HOUR;
    private int registrations;
    private PrefsTunnelStore store;

    @Before
    public void setUp() {
        store = new PrefsTunnelStore(RuntimeEnvironment.getApplication());
    }

    private WarpConfig register() {
        registrations++;
        return new WarpConfig("priv", "peer", "172.16.0.2/32", "engage.example:2408",
                "10.0.0." + registrations, "id", "tok", now);
    }

    private TunnelController controller(TunnelEngine engine) {
        TunnelController c = new TunnelController(engine, this::register, store,
                (task, delayMs) -> {
                    timers.add(task);
                    delays.add(delayMs);
                    // Cancelling removes the task, so after a cancel `timers` holds only the
                    // timers still pending.
                    return () -> timers.remove(task);
                }, Runnable::run, Runnable::run, () -> now);
        c.addListener(states::add);
        return c;
    }

    @Test
    public void enableConnectsThroughTheCoreAndDisableTurnsItOff() throws Exception {
        TunnelController c = controller(new GoTunnelEngine());
        c.setEnabled(true);
        assertEquals(TunnelState.CONNECTED, c.getState());
        assertEquals(1, registrations);
        // The core's proxy answers on the port the controller hands out.
        InetSocketAddress proxy = (InetSocketAddress) c.getProxy().address();
        // Sends a raw HEAD request to the proxy port and checks only the first reply byte, the
        // start of an HTTP status line, to show that something answers there.
        try (Socket s = new Socket(proxy.getAddress(), proxy.getPort())) {
            OutputStream out = s.getOutputStream();
            out.write("HEAD / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = s.getInputStream();
            assertEquals('H', in.read());
        }
        // The first registration's peer on port 2408, the first endpoint tried, is stored as the
        // last good one.
        assertEquals("10.0.0.1:2408", store.lastGoodEndpoint());
        assertEquals(true, Prefs.getBoolean(PrefsTunnelStore.KEY_ENABLED, false));

        c.setEnabled(false);
        assertEquals(TunnelState.OFF, c.getState());
        assertNull(c.getProxy());
        // The listener saw exactly these three changes, with none repeated.
        assertEquals(List.of(TunnelState.CONNECTING, TunnelState.CONNECTED, TunnelState.OFF), states);
    }

    /** An engine whose probe fails on the endpoints listed as dead. */
    private static final class FakeEngine implements TunnelEngine {
        final Set<String> dead = new HashSet<>();
        final List<String> tried = new ArrayList<>();
        String current;

        @Override public String generateKeyPair() { return "{}"; }
        /**
         * Takes the endpoint from the start JSON and logs it; the fixed port is what the
         * controller would expose as its proxy.
         */
        @Override public int start(String json) throws Exception {
            current = new org.json.JSONObject(json).getString("endpoint");
            tried.add(current);
            return 4242;
        }
        @Override public void reconfigure(String json) {}
        @Override public void setEndpoint(String hostPort) { current = hostPort; tried.add(hostPort); }
        @Override public long lastHandshakeEpochSec() { return 0; }
        /**
         * Health depends only on whether the current endpoint is in `dead`, so tests steer
         * failover by editing that set.
         */
        @Override public boolean probe(int timeoutMs) { return !dead.contains(current); }
        @Override public void bindUpdate() {}
        @Override public void stop() {}
    }

    @Test
    public void failoverWalksThePortsAndHealingSkipsTheFailedEndpoint() {
        FakeEngine engine = new FakeEngine();
        engine.dead.addAll(List.of("10.0.0.1:2408", "10.0.0.1:500"));
        TunnelController c = controller(engine);
        c.setEnabled(true);
        // Ports 2408 and 500 fail their probes, so the walk stops at 1701 and stores it as last
        // good.
        assertEquals(List.of("10.0.0.1:2408", "10.0.0.1:500", "10.0.0.1:1701"), engine.tried);
        assertEquals(TunnelState.CONNECTED, c.getState());
        assertEquals("10.0.0.1:1701", store.lastGoodEndpoint());

        // The working endpoint fails: a report probes, reconnects and skips it.
        engine.dead.add("10.0.0.1:1701");
        engine.tried.clear();
        c.reportFailure();
        // With 1701 now dead it is left out of the retry: 2408 and 500 fail again and 4500
        // connects.
        assertEquals(List.of("10.0.0.1:2408", "10.0.0.1:500", "10.0.0.1:4500"), engine.tried);
        assertEquals(TunnelState.CONNECTED, c.getState());
        assertEquals(List.of(TunnelState.CONNECTING, TunnelState.CONNECTED,
                TunnelState.RECONNECTING, TunnelState.CONNECTED), states);

        // A report while the endpoint is healthy changes nothing.
        engine.tried.clear();
        c.reportFailure();
        // The probe passes, so no endpoint is tried and the state does not change.
        assertEquals(List.of(), engine.tried);
    }

    @Test
    public void allEndpointsDeadFallsToDirectWithBackoffAndReregistersOnlyAfterAnHour() {
        FakeEngine engine = new FakeEngine();
        engine.dead.addAll(List.of("10.0.0.1:2408", "10.0.0.1:500", "10.0.0.1:1701",
                "10.0.0.1:4500", "engage.example:2408", "10.0.0.2:2408"));
        TunnelController c = controller(engine);
        c.setEnabled(true);
        assertEquals(TunnelState.DIRECT, c.getState());
        assertEquals(1, registrations);
        assertNull(c.getProxy());
        // The budget timer was cancelled; the backoff waits 30 s.
        assertEquals(1, timers.size());
        assertEquals(Long.valueOf(TunnelPolicy.directBackoffMs(0)), delays.get(delays.size() - 1));

        // An hour later the backoff cycle registers a new identity and connects with it.
        now += HOUR;
        // Firing the backoff an hour later makes a second registration, and its peer fails over
        // from 2408 to 500.
        timers.get(0).run();
        assertEquals(2, registrations);
        assertEquals(TunnelState.CONNECTED, c.getState());
        assertEquals("10.0.0.2:500", store.lastGoodEndpoint());
    }

    @Test
    public void recoveryBudgetExpiryGoesDirect() {
        List<Runnable> work = new ArrayList<>();
        TunnelController c = new TunnelController(new FakeEngine(), this::register, store,
                (task, delayMs) -> {
                    timers.add(task);
                    delays.add(delayMs);
                    return () -> {};
                }, work::add, Runnable::run, () -> now);
        c.setEnabled(true);
        assertEquals(TunnelState.CONNECTING, c.getState());
        assertEquals(Long.valueOf(TunnelPolicy.RECOVERY_BUDGET_MS), delays.get(0));
        // Firing the budget before any connect attempt moves the state to DIRECT.
        timers.get(0).run();
        assertEquals(TunnelState.DIRECT, c.getState());
        // The cycle still runs on and connects.
        work.get(0).run();
        assertEquals(TunnelState.CONNECTED, c.getState());
        assertNotNull(c.getProxy());
    }
}
