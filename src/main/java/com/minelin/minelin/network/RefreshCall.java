package com.minelin.minelin.network;

import java.io.IOException;

/**
 * Performs the refresh round-trip, returning the raw JSON response body
 * ({@code {"access_token": ..., "refresh_token": ...}}).
 */
public interface RefreshCall {
    /** @throws RefreshRejectedException when the server rejects the refresh token;
     *  any other error is treated as transient. */
    String post(String refreshToken) throws IOException, RefreshRejectedException;
}
