package com.minelin.minelin.vpn;

/** The tunnel lifecycle states. */
public enum TunnelState {
    OFF,
    /**
     * The only state in which a background proxy select waits.
     */
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DIRECT
}
