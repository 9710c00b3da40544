package com.minelin.minelin.network;

/**
 * Source of the app's token pair for {@link TokenAuthenticator}.
 */
public interface TokenStore {
    /**
     * May return empty. TokenAuthenticator treats null and empty the same way.
     */
    String accessToken();
    String refreshToken();
    /** Persists a new pair. */
    void save(String accessToken, String refreshToken);
    /** Removes both tokens (session is dead). */
    void clear();
}
