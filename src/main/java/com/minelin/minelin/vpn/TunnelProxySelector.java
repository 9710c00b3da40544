package com.minelin.minelin.vpn;

import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

/**
 * A {@link ProxySelector} that routes app-owned OkHttp calls through the tunnel's proxy
 * while the tunnel reports a usable state, and evicts the connection pools of every client
 * built through {@link #build} whenever the tunnel state changes.
 *
 * <p>The decision core is the pure {@link #decide}: direct when disabled, proxy when the
 * state is usable, {@link Route#WAIT} only off the main thread while {@code CONNECTING}
 * (bounded by {@code waitMs}), and otherwise direct.
 */
public final class TunnelProxySelector extends ProxySelector implements TunnelController.Listener {

    private static final String TAG = "VpnTunnel";
    private static final List<java.net.Proxy> DIRECT = Collections.singletonList(java.net.Proxy.NO_PROXY);
    /**
     * Volatile so the unsynchronized first read in get() sees a fully constructed selector
     * published by another thread.
     */
    private static volatile TunnelProxySelector instance;

    public static TunnelProxySelector get() {
        TunnelProxySelector r = instance;
        if (r == null) {
            synchronized (TunnelProxySelector.class) {
                r = instance;
                if (r == null) {
                    // The default waits at most API_WAIT_FOR_TUNNEL_MS off the main thread and
                    // evicts pools on a single dedicated thread.
                    r = instance = new TunnelProxySelector(new ControllerTunnel(),
                            () -> Looper.myLooper() == Looper.getMainLooper(),
                            Executors.newSingleThreadExecutor(
                                    task -> new Thread(task, "tunnel-evict")),
                            TunnelPolicy.API_WAIT_FOR_TUNNEL_MS);
                }
            }
        }
        return r;
    }

    // -- pure decision core ----------------------------------------------------------

    enum Route { DIRECT, PROXY, WAIT }

    /**
     * The main thread never gets WAIT, so a UI-thread select while CONNECTING goes direct instead
     * of blocking.
     */
    static Route decide(boolean enabled, TunnelState state, boolean mainThread) {
        if (!enabled) return Route.DIRECT;
        if (TunnelPolicy.proxyUsable(state)) return Route.PROXY;
        if (state == TunnelState.CONNECTING && !mainThread) return Route.WAIT;
        return Route.DIRECT;
    }

    // -- tunnel surface --------------------------------------------------------------

    interface Tunnel {
        boolean isEnabled();
        TunnelState getState();
        /** The proxy to route through, or null if none is available. */
        java.net.Proxy getProxy();
    }

    private static final class ControllerTunnel implements Tunnel {
        @Override public boolean isEnabled() {
            return TunnelController.get().isEnabled();
        }
        @Override public TunnelState getState() {
            return TunnelController.get().getState();
        }
        @Override public java.net.Proxy getProxy() {
            return TunnelController.get().getProxy();
        }
    }

    // -- instance --------------------------------------------------------------------

    private final Tunnel tunnel;
    private final BooleanSupplier onMainThread;
    private final Executor evictor;
    private final long waitMs;
    /**
     * Copy-on-write so the eviction thread can iterate while build() adds clients from other
     * threads.
     */
    private final List<Runnable> evictions = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();
    /**
     * Guarded by lock. It counts every state change so a waiter can tell a change arrived after
     * its snapshot.
     */
    private long changes;

    TunnelProxySelector(Tunnel tunnel, BooleanSupplier onMainThread, Executor evictor, long waitMs) {
        this.tunnel = tunnel;
        this.onMainThread = onMainThread;
        this.evictor = evictor;
        this.waitMs = waitMs;
    }

    @Override public List<java.net.Proxy> select(URI uri) {
        // The deadline is fixed once, so re-evaluations after state changes share one total bound
        // rather than each getting waitMs.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(waitMs);
        boolean main = onMainThread.getAsBoolean();
        for (;;) {
            long observed;
            synchronized (lock) {
                // The snapshot is taken before reading tunnel state, so a change landing between
                // the read and the wait makes the loop go round again instead of sleeping through
                // it.
                observed = changes;
            }
            boolean enabled = tunnel.isEnabled();
            TunnelState state = tunnel.getState();
            Route route = decide(enabled, state, main);
            if (route == Route.PROXY) {
                java.net.Proxy p = tunnel.getProxy();
                // A usable state with no proxy available still falls back to a direct connection.
                return p == null ? DIRECT : Collections.singletonList(p);
            }
            if (route == Route.DIRECT) {
                if (main && enabled && state == TunnelState.CONNECTING) {
                    Log.w(TAG, "proxy select on the main thread while CONNECTING, going direct: " + uri.getHost());
                }
                return DIRECT;
            }
            long leftMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            // This check is required because wait(0) would block with no timeout. toMillis
            // truncates, so under 1 ms left also counts as expired.
            if (leftMs <= 0) return DIRECT;
            synchronized (lock) {
                // A state change since the snapshot means the decision is re-evaluated at once.
                if (changes != observed) continue;
                try {
                    lock.wait(leftMs);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller and the request goes direct.
                    Thread.currentThread().interrupt();
                    return DIRECT;
                }
            }
        }
    }

    @Override public void onTunnelStateChanged(TunnelState newState) {
        synchronized (lock) {
            changes++;
            lock.notifyAll();
        }
        // Pools are evicted after waiters are woken and off the notifying thread, so stale
        // connections opened under the old route are dropped.
        evictor.execute(() -> {
            for (Runnable eviction : evictions) eviction.run();
        });
    }

    /**
     * Installs this selector on the builder and registers the built client's connection
     * pool to be evicted whenever the tunnel changes state.
     */
    public OkHttpClient build(OkHttpClient.Builder builder) {
        OkHttpClient client = builder.proxySelector(this).build();
        ConnectionPool pool = client.connectionPool();
        addEviction(pool::evictAll);
        return client;
    }

    void addEviction(Runnable eviction) {
        evictions.add(eviction);
    }

    /**
     * A failed proxy is not marked bad. The next select decides again from tunnel state alone.
     */
    @Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        // Intentionally a no-op.
    }
}
