package com.minelin.minelin.vpn;

/** Injectable wall clock (ms) — lets policy decisions be time-tested. */
public interface Clock {
    /**
     * Epoch milliseconds; policy code divides by 1000 to compare against handshake seconds.
     */
    long nowMs();
}
