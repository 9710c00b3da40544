package com.minelin.minelin.vpn;

/**
 * Pure policy math shared by the controller and everything that gates on it:
 * timing budgets and decision helpers. No Android, no I/O.
 */
public final class TunnelPolicy {

    /** Timeout of a connectivity probe through the tunnel. */
    public static final int PROBE_TIMEOUT_MS = 5000;

    /** How long API requests may wait for the tunnel. */
    public static final long API_WAIT_FOR_TUNNEL_MS = 5000L;

    /** A handshake older than this counts as stale. */
    public static final long HANDSHAKE_STALE_SEC = 180L;

    /** A recovery cycle that can't reach CONNECTED by then falls back to DIRECT. */
    public static final long RECOVERY_BUDGET_MS = 20000L;

    /** Minimum interval between re-registrations. */
    public static final long REREGISTER_MIN_INTERVAL_MS = 60L * 60L * 1000L;

    /** Watchdog cadence: cheap stats() poll, staleness-triggered probe. */
    public static final long WATCHDOG_TICK_MS = 15000L;

    /** DIRECT retry backoff by consecutive failed cycles; last value caps it. */
    private static final long[] DIRECT_BACKOFF_MS = {30000L, 60000L, 120000L, 300000L};

    private TunnelPolicy() {}

    /** Delay before the (retries+1)-th retry after entering DIRECT. */
    public static long directBackoffMs(int retries) {
        // The index is clamped at both ends. Negative values map to 30 s, and 7 maps to the 300 s
        // cap.
        return DIRECT_BACKOFF_MS[Math.min(Math.max(retries, 0), DIRECT_BACKOFF_MS.length - 1)];
    }

    /**
     * @param lastHandshakeEpochSec 0 = never handshook (a failing stats()
     *        maps to 0 too, which counts as stale)
     * @param nowMs current wall clock
     */
    public static boolean isHandshakeStale(long lastHandshakeEpochSec, long nowMs) {
        // 0 or a negative value means never handshook, which counts as stale.
        if (lastHandshakeEpochSec <= 0) return true;
        // Example: now 1,000,200,000 ms is 1,000,200 s; a handshake at 1,000,000 s is 200 s old,
        // which is over 180, so stale. Exactly 180 s is not stale.
        return (nowMs / 1000L) - lastHandshakeEpochSec > HANDSHAKE_STALE_SEC;
    }

    public static boolean proxyUsable(TunnelState state) {
        // RECONNECTING counts as usable, since the core and its port stay up while endpoints are
        // swapped.
        return state == TunnelState.CONNECTED || state == TunnelState.RECONNECTING;
    }

    public static boolean canReregister(long lastRegisteredMs, long nowMs) {
        // Inclusive: exactly one hour passes. A clock that moved backwards gives a negative
        // difference and blocks.
        return nowMs - lastRegisteredMs >= REREGISTER_MIN_INTERVAL_MS;
    }
}
