/*
 * Runs the tunnel lifecycle on top of an engine, a store and a registrar. start() moves from OFF
 * to CONNECTING and hands a recovery cycle to the worker executor; the cycle loads or registers an
 * identity, walks the ordered endpoints until a probe succeeds, and ends in CONNECTED or DIRECT. A
 * budget timer shows DIRECT for a slow cycle while the cycle keeps running, a watchdog polls
 * handshake age while CONNECTED, and DIRECT schedules backoff retries. All mutable fields are
 * guarded by one lock. Each worker or timer task captures the generation counter and drops its
 * result once stop or start has bumped it.
 */
package com.minelin.minelin.vpn;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Owns the tunnel state machine and everything that drives it: lazy core
 * start, endpoint failover, watchdog, re-register, and direct-fallback
 * backoff. All state transitions run under one lock, and every scheduled task
 * carries the generation it was created under, so a task scheduled before a
 * disable/re-enable can never act on the new session.
 */
public class TunnelController {

    /** Device registration. */
    public interface Registrar {

        WarpConfig register() throws Exception;
    }

    /** Cancellable delayed task handle. */
    public interface Cancellable {

        void cancel();
    }

    /** Delayed task sink. */
    public interface Scheduler {

        Cancellable schedule(Runnable task, long delayMs);
    }

    public interface Listener {

        void onTunnelStateChanged(TunnelState state);
    }

    /**
     * Set by setInstance and null until then; while it is null, get() returns the disabled
     * fallback.
     */
    private static volatile TunnelController instance;

    /**
     * Lazily built inert controller. Its store reports disabled, so its start() never leaves OFF.
     */
    private static volatile TunnelController disabledFallback;

    /**
     * Callers that obtained the fallback keep it; they do not switch to the wired instance when
     * setInstance runs later.
     */
    public static TunnelController get() {
        TunnelController controller = instance;
        if (controller != null) return controller;
        TunnelController fallback = disabledFallback;
        if (fallback == null) {
            // Double-checked locking; the volatile field lets other threads see a fully
            // constructed fallback.
            synchronized (TunnelController.class) {
                fallback = disabledFallback;
                if (fallback == null) {
                    // Fully disabled fallback until a real instance is set.
                    fallback = disabledFallback = new TunnelController(
                            new DisabledEngine(), () -> null, new DisabledStore(),
                            (task, delayMs) -> () -> {
                            }, Runnable::run, Runnable::run, () -> 0L);
                }
            }
        }
        return fallback;
    }

    /** Installs the instance wired with the real dependencies. */
    static void setInstance(TunnelController wired) {
        // Leaves the fallback or any previous instance untouched, including listeners added to
        // them.
        instance = wired;
    }

    private final TunnelEngine engine;

    private final Registrar registrar;

    private final TunnelStore store;

    private final Scheduler scheduler;

    private final Executor worker;

    private final Executor callbacks;

    private final Clock clock;

    /**
     * Copy-on-write, so setStateLocked can iterate under the lock while other threads add or
     * remove listeners.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private final Object lock = new Object();

    private TunnelState state = TunnelState.OFF;

    /**
     * Loopback port of the engine's proxy. 0 means the core has not been started in this session,
     * and useEndpoint uses that to choose start over setEndpoint.
     */
    private int proxyPort = 0;

    /**
     * The endpoint whose probe last succeeded in the current generation.
     */
    private String currentEndpoint;

    /**
     * Bumped by each start and stop. Tasks compare their captured value with this one to detect
     * that they were superseded.
     */
    private int generation = 0;

    /**
     * True while a recovery cycle is queued or running; onBudgetExpired and the backoff task both
     * check it.
     */
    private boolean cycleRunning = false;

    /**
     * Keeps at most one probe in flight across reportFailure, onNetworkChanged and the watchdog.
     */
    private boolean probeRunning = false;

    /**
     * Set when the bridge fails to link. After that, start() goes straight to DIRECT and no
     * backoff retries are scheduled; the code here never clears it.
     */
    private boolean nativeUnavailable = false;

    /**
     * Count of consecutive failed cycles, used as the backoff index; reset on success or stop.
     */
    private int directRetries = 0;

    private Cancellable watchdogTimer;

    private Cancellable budgetTimer;

    private Cancellable backoffTimer;

    TunnelController(
            TunnelEngine engine,
            Registrar registrar,
            TunnelStore store,
            Scheduler scheduler,
            Executor worker,
            Executor callbacks,
            Clock clock
    ) {
        this.engine = engine;
        this.registrar = registrar;
        this.store = store;
        this.scheduler = scheduler;
        this.worker = worker;
        this.callbacks = callbacks;
        this.clock = clock;
    }

    public TunnelState getState() {
        synchronized (lock) {
            return state;
        }
    }

    /** The loopback proxy to route requests through, or null for direct. */
    public Proxy getProxy() {
        synchronized (lock) {
            // RECONNECTING still yields the proxy, because the core keeps its port while endpoints
            // are swapped in place; a zero port means no core yet.
            if (!TunnelPolicy.proxyUsable(state) || proxyPort == 0) return null;
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort));
        }
    }

    public boolean isEnabled() {
        return store.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        // The flag is written first because start() re-reads it and returns early when it is off.
        store.setEnabled(enabled);
        if (enabled) {
            start();
        } else {
            stop();
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Lazy start: no-op unless the flag is on and we're currently OFF. */
    public void start() {
        synchronized (lock) {
            // Only OFF can start, so calls made while CONNECTING, CONNECTED or DIRECT are ignored.
            if (state != TunnelState.OFF || !store.isEnabled()) {
                return;
            }
            // The new session number is set before anything is scheduled, so every task below
            // captures it.
            generation++;
            if (nativeUnavailable) {
                setStateLocked(TunnelState.DIRECT);
                return;
            }
            setStateLocked(TunnelState.CONNECTING);
            beginCycleLocked(false);
        }
    }

    /** Full teardown to OFF; supersedes any in-flight cycle. */
    public void stop() {
        synchronized (lock) {
            if (state == TunnelState.OFF) {
                return;
            }
            // Bumped first, so in-flight cycles, probes and timer callbacks see a different
            // generation and discard their results.
            generation++;
            cancelTimersLocked();
            cycleRunning = false;
            probeRunning = false;
            directRetries = 0;
            // Clearing the port makes the next session start the core instead of swapping the
            // endpoint.
            proxyPort = 0;
            currentEndpoint = null;
            setStateLocked(TunnelState.OFF);
        }
        // Engine teardown runs on the worker outside the lock. Its errors are dropped because the
        // state is already OFF.
        worker.execute(() -> {
            try {
                engine.stop();
            } catch (Throwable ignored) {
            }
        });
    }

    /** A proxied request failed with a network error — verify, then heal. */
    public void reportFailure() {
        int probeGeneration;
        synchronized (lock) {
            // Only a CONNECTED tunnel is verified, and a probe already running absorbs duplicate
            // reports.
            if (state != TunnelState.CONNECTED || probeRunning) return;
            probeRunning = true;
            probeGeneration = generation;
        }
        worker.execute(() -> probeOrReconnect(probeGeneration));
    }

    /** Network changed — rebind, verify, heal if needed. */
    public void onNetworkChanged() {
        int probeGeneration;
        synchronized (lock) {
            // Requires a started core (port set), because bindUpdate acts on the engine's sockets.
            if (state != TunnelState.CONNECTED || proxyPort == 0 || probeRunning) return;
            probeRunning = true;
            probeGeneration = generation;
        }
        worker.execute(() -> {
            try {
                // Rebind failures are ignored; the probe that follows decides whether to
                // reconnect.
                engine.bindUpdate();
            } catch (Throwable ignored) {
            }
            probeOrReconnect(probeGeneration);
        });
    }

    // -- internals: must run with `lock` held --

    private void beginCycleLocked(boolean lastHealthy) {
        cycleRunning = true;
        int gen = generation;
        cancel(budgetTimer);
        // Example: RECOVERY_BUDGET_MS is 20000, so a cycle still running 20 s after it began shows
        // DIRECT while it continues.
        budgetTimer = scheduler.schedule(() -> onBudgetExpired(gen), TunnelPolicy.RECOVERY_BUDGET_MS);
        worker.execute(() -> runCycle(gen, lastHealthy));
    }

    private void onBudgetExpired(int gen) {
        synchronized (lock) {
            // Ignores a budget from an older session, or one whose cycle has already finished.
            if (gen != generation || !cycleRunning) return;
            // Only transitional states are downgraded to DIRECT.
            if (state == TunnelState.CONNECTING || state == TunnelState.RECONNECTING) {
                setStateLocked(TunnelState.DIRECT);
            }
            // Recovery continues in the background; the proxy stays unusable
            // until the cycle succeeds.
        }
    }

    /** Worker thread: one recovery cycle. */
    private void runCycle(int gen, boolean lastHealthy) {
        boolean success = false;
        try {
            success = recover(gen, lastHealthy);
        } catch (LinkageError e) {
            synchronized (lock) {
                nativeUnavailable = true;
            }
        } catch (Throwable ignored) {
        }
        synchronized (lock) {
            // A stale cycle leaves cycleRunning and the timers alone, because they now belong to
            // the newer session.
            if (gen != generation) return; // superseded by stop/re-enable
            cycleRunning = false;
            cancel(budgetTimer);
            budgetTimer = null;
            if (success) {
                directRetries = 0;
                setStateLocked(TunnelState.CONNECTED);
                scheduleWatchdogLocked();
            } else {
                setStateLocked(TunnelState.DIRECT);
                // DIRECT then retries after a growing delay, unless the bridge is unusable.
                if (!nativeUnavailable) scheduleBackoffLocked();
            }
        }
    }

    private boolean recover(int gen, boolean lastHealthy) throws Exception {
        if (!alive(gen)) return false;
        WarpConfig config = store.loadConfig();
        // With no stored identity, register first; the result is saved only if the session is
        // still current.
        if (config == null) {
            config = registrar.register();
            if (!alive(gen)) return false;
            store.saveConfig(config);
        }

        String last;
        synchronized (lock) {
            last = currentEndpoint;
        }
        // On a reconnect from CONNECTED, the current endpoint is moved to the front and then
        // skipped because it just failed. The stored last-good endpoint is used only when there is
        // no current endpoint.
        String lastGood = lastHealthy ? last : null;
        if (lastGood == null) lastGood = store.lastGoodEndpoint();
        String skip = lastHealthy ? last : null;

        // Example: with peerV4 and endpointHost both set, the list is four peer:port entries plus
        // the host, with lastGood moved to the front if it is listed.
        List<String> endpoints = EndpointPool.ordered(config, lastGood);
        if (tryEndpoints(gen, config, endpoints, skip)) return true;

        // Every endpoint failed → re-register at most once per hour, then
        // walk the pool again.
        if (alive(gen) && TunnelPolicy.canReregister(config.registeredAtMs, clock.nowMs())) {
            // The one-hour gate above uses the old config's registeredAtMs. For example, a
            // registration 30 minutes old blocks this step and the cycle fails.
            config = registrar.register();
            if (!alive(gen)) return false;
            store.saveConfig(config);
            // No last-good hint is passed, since saveConfig has just cleared the old identity's
            // cached endpoint.
            endpoints = EndpointPool.ordered(config, null);
            boolean running;
            synchronized (lock) {
                running = proxyPort != 0;
            }
            if (running) {
                // A running core still holds the old keys, so the new config is pushed before any
                // endpoint swap. get(0) throws if the new config yields no endpoints, and runCycle
                // then counts the cycle as failed.
                engine.reconfigure(config.toEngineJson(endpoints.get(0)));
            }
            return tryEndpoints(gen, config, endpoints, null);
        }
        return false;
    }

    private boolean tryEndpoints(int gen, WarpConfig config, List<String> endpoints, String skip) {
        for (String endpoint : endpoints) {
            if (!alive(gen)) return false;
            // Skips the endpoint that just failed during a reconnect.
            if (endpoint.equals(skip)) continue;
            try {
                useEndpoint(gen, config, endpoint);
                // An endpoint counts as good only when a probe through the tunnel succeeds; false
                // or an exception moves on to the next one.
                if (engine.probe(TunnelPolicy.PROBE_TIMEOUT_MS)) {
                    boolean alive;
                    synchronized (lock) {
                        alive = gen == generation;
                        if (alive) currentEndpoint = endpoint;
                    }
                    // A superseded session still returns true here, and runCycle then discards the
                    // result.
                    if (alive) store.saveLastGoodEndpoint(endpoint);
                    return true;
                }
            } catch (Exception ignored) {
                // dead endpoint → try the next one
            }
        }
        return false;
    }

    private void useEndpoint(int gen, WarpConfig config, String endpoint) throws Exception {
        boolean running;
        synchronized (lock) {
            // A started core gets its endpoint swapped in place; otherwise this endpoint starts
            // the core and its port is recorded.
            running = proxyPort != 0;
        }
        if (running) {
            // Core already has a port → in-place endpoint swap.
            engine.setEndpoint(endpoint);
        } else {
            int port = engine.start(config.toEngineJson(endpoint));
            synchronized (lock) {
                // A port from a superseded session is not recorded, so the next session starts the
                // core again.
                if (gen == generation) proxyPort = port;
            }
        }
    }

    private void probeOrReconnect(int gen) {
        boolean healthy;
        try {
            // Any throwable from the probe counts as unhealthy.
            healthy = engine.probe(TunnelPolicy.PROBE_TIMEOUT_MS);
        } catch (Throwable e) {
            healthy = false;
        }
        synchronized (lock) {
            // A stale generation returns without clearing probeRunning; stop() has already reset
            // it.
            if (gen != generation) return;
            probeRunning = false;
            // Only a failed probe on a still-CONNECTED tunnel starts healing. The watchdog is
            // cancelled because runCycle re-arms it on success.
            if (state == TunnelState.CONNECTED && !healthy) {
                cancel(watchdogTimer);
                watchdogTimer = null;
                setStateLocked(TunnelState.RECONNECTING);
                beginCycleLocked(true);
            }
        }
    }

    private void scheduleWatchdogLocked() {
        int gen = generation;
        cancel(watchdogTimer);
        // The timer only queues the tick on the worker, so the engine call never runs on the
        // scheduler's thread.
        watchdogTimer = scheduler.schedule(
                () -> worker.execute(() -> watchdogTick(gen)),
                TunnelPolicy.WATCHDOG_TICK_MS);
    }

    private void watchdogTick(int gen) {
        long handshake;
        try {
            handshake = engine.lastHandshakeEpochSec();
        } catch (Throwable ignored) {
            handshake = 0; // throws → treat as stale
        }
        // Example: a handshake 200 s old exceeds HANDSHAKE_STALE_SEC (180), so a probe runs; a
        // handshake 100 s old only re-arms the timer.
        boolean stale = TunnelPolicy.isHandshakeStale(handshake, clock.nowMs());
        synchronized (lock) {
            if (gen != generation || state != TunnelState.CONNECTED) return;
            // A fresh handshake, or a probe started elsewhere, only re-arms the timer.
            if (!stale || probeRunning) {
                scheduleWatchdogLocked();
                return;
            }
            probeRunning = true;
        }
        // Runs synchronously on this worker thread, so the probe's outcome is known before the
        // re-arm check below.
        probeOrReconnect(gen);
        // Re-arm only if the probe kept the tunnel CONNECTED.
        synchronized (lock) {
            if (gen == generation && state == TunnelState.CONNECTED) {
                scheduleWatchdogLocked();
            }
        }
    }

    private void scheduleBackoffLocked() {
        int gen = generation;
        // Example: the first failure waits 30000 ms, the next ones 60000 and 120000, and every
        // later failure 300000.
        long delay = TunnelPolicy.directBackoffMs(directRetries++);
        cancel(backoffTimer);
        backoffTimer = scheduler.schedule(() -> {
            synchronized (lock) {
                // Skips the retry if the session changed, the tunnel left DIRECT, or a cycle is
                // still running (for example one that outlived its budget).
                if (gen != generation || state != TunnelState.DIRECT || cycleRunning) return;
                cycleRunning = true;
            }
            // No budget timer is armed for a retry, so the state stays DIRECT until the cycle
            // succeeds.
            worker.execute(() -> runCycle(gen, false));
        }, delay);
    }

    /**
     * Checked between slow steps, so a superseded cycle stops before touching the engine or store
     * again.
     */
    private boolean alive(int gen) {
        synchronized (lock) {
            return gen == generation;
        }
    }

    private void setStateLocked(TunnelState newState) {
        // Setting the same state again does not notify listeners.
        if (state == newState) return;
        state = newState;
        for (Listener listener : listeners) {
            // Each listener runs on the callbacks executor with the state captured at this point.
            callbacks.execute(() -> listener.onTunnelStateChanged(newState));
        }
    }

    /**
     * The handles are nulled after cancelling, so later cancel calls on them do nothing.
     */
    private void cancelTimersLocked() {
        cancel(budgetTimer);
        cancel(watchdogTimer);
        cancel(backoffTimer);
        budgetTimer = null;
        watchdogTimer = null;
        backoffTimer = null;
    }

    private static void cancel(Cancellable timer) {
        if (timer != null) timer.cancel();
    }

    /**
     * Inert engine for the fallback controller: start yields port 0 and probe always fails.
     */
    private static final class DisabledEngine implements TunnelEngine {

        @Override
        public String generateKeyPair() {
            return null;
        }

        @Override
        public int start(String configJson) {
            return 0;
        }

        @Override
        public void reconfigure(String configJson) {
        }

        @Override
        public void setEndpoint(String hostPort) {
        }

        @Override
        public long lastHandshakeEpochSec() {
            return 0;
        }

        @Override
        public boolean probe(int timeoutMs) {
            return false;
        }

        @Override
        public void bindUpdate() {
        }

        @Override
        public void stop() {
        }
    }

    /**
     * Reports disabled and holds nothing, so the fallback controller never leaves OFF.
     */
    private static final class DisabledStore implements TunnelStore {

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public void setEnabled(boolean enabled) {
        }

        @Override
        public WarpConfig loadConfig() {
            return null;
        }

        @Override
        public void saveConfig(WarpConfig config) {
        }

        @Override
        public String lastGoodEndpoint() {
            return null;
        }

        @Override
        public void saveLastGoodEndpoint(String endpoint) {
        }
    }
}
