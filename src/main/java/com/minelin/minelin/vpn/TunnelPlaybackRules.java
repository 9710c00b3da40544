package com.minelin.minelin.vpn;

/**
 * Restart rules for playback around the enable-vpn toggle, extracted as pure
 * functions so they can be JVM-tested.
 */
public final class TunnelPlaybackRules {

    private TunnelPlaybackRules() {
    }

    public enum Action {
        /** Nothing to do for this state. */
        NONE,
        /** Replay the source so the new path carries the bytes. */
        REPLAY,
    }

    /**
     * What does a tunnel state change mean for an in-progress stream?
     * Enabled but the tunnel fell to DIRECT or OFF: replay. Just disabled
     * while the tunnel is still CONNECTED: replay too.
     */
    public static Action onStateChanged(boolean userEnabled, boolean wasUserEnabled,
            TunnelState state) {
        // Enabled, but traffic is not going through the tunnel, so replay to move the stream onto
        // the current path.
        if (userEnabled && (state == TunnelState.DIRECT || state == TunnelState.OFF)) {
            return Action.REPLAY;
        }
        // Just turned off while the stream may still ride the proxy, so replay to go direct.
        if (!userEnabled && wasUserEnabled && state == TunnelState.CONNECTED) {
            return Action.REPLAY;
        }
        return Action.NONE;
    }

    /** True when the pending start must be kept waiting out CONNECTING. */
    public static boolean keepStartedWhileConnecting(boolean userEnabled,
            TunnelState state) {
        // True only while the tunnel is still connecting for an enabled user.
        return userEnabled && state == TunnelState.CONNECTING;
    }

    /**
     * Keeps the "user just enabled" mark only while the tunnel isn't OFF and
     * it hasn't been reset.
     */
    public static boolean keepUserJustEnabled(boolean userJustEnabled, TunnelState state,
            boolean reset) {
        // Either OFF or an explicit reset clears the mark; otherwise the incoming value is kept.
        if (state != TunnelState.OFF && !reset) {
            return userJustEnabled;
        }
        return false;
    }

    /**
     * VPN is on, no probe is already running and the failure looks
     * network-shaped → ask the controller to verify.
     */
    public static boolean shouldReportFailure(boolean vpnEnabled, boolean alreadyProbing,
            int errorCode) {
        // All three conditions must hold; alreadyProbing keeps one stream from sending repeated
        // reports.
        return vpnEnabled && !alreadyProbing && isNetworkError(errorCode);
    }

    /** Error codes in the 2xxx (I/O) range mean "the network path failed". */
    public static boolean isNetworkError(int errorCode) {
        // Example: 2000 and 2999 count as network errors; 1999 and 3000 do not.
        return errorCode >= 2000 && errorCode < 3000;
    }
}
