package com.minelin.minelin.network;

import android.util.Log;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONObject;

/**
 * OkHttp Authenticator that recovers from a 401 by refreshing the access
 * token and replaying the original request once.
 *
 * <p>Refresh runs under {@link #lock} so a burst of concurrent 401s produces
 * one refresh call, not N — the first waiter refreshes, the rest see the new
 * token already saved and just replay. Returning {@code null} ends recovery
 * (the 401 response flows to the caller);
 * {@code null} and "cleared the session" are deliberately different outcomes.
 */
public class TokenAuthenticator implements Authenticator {
    private static final String TAG = "TokenAuthenticator";

    private final TokenStore store;
    private final RefreshCall refreshCall;
    private final Object lock = new Object();

    public TokenAuthenticator(TokenStore store, RefreshCall refreshCall) {
        this.store = store;
        this.refreshCall = refreshCall;
    }

    /**
     * Runs on the thread making the call. refreshCall.post blocks while holding the lock, so
     * concurrent 401s wait here.
     */
    @Override
    public Request authenticate(Route route, Response response) {
        // Rotate the access token at most once per original request: a replay that
        // also 401s is surfaced as-is (and does not re-trigger refresh).
        if (responseCount(response) >= 2) return null;

        String seenAuth = response.request().header("Authorization");
        // Requests sent without a bearer token are not part of the session.
        if (seenAuth == null) return null;
        synchronized (lock) {
            String current = store.accessToken();
            // Example: the request sent "Bearer A" and the store now holds B. The request is
            // replayed with B and no refresh is made.
            if (current != null && !current.isEmpty()
                    && !("Bearer " + current).equals(seenAuth)) {
                // Another waiter already refreshed — replay with the fresh token.
                return response.request().newBuilder()
                        .header("Authorization", "Bearer " + current)
                        .build();
            }
            String refresh = store.refreshToken();
            if (refresh == null || refresh.isEmpty()) {
                return null; // no session to revive; 401 flows to the caller
            }
            try {
                String body = refreshCall.post(refresh);
                JSONObject json = new JSONObject(body);
                String newAccess = json.optString("access_token", "");
                // This is handled by the generic catch below, which counts it as transient, so the
                // stored tokens are kept.
                if (newAccess.isEmpty()) throw new IllegalStateException("refresh response had no access_token");
                // An empty refresh_token keeps the refresh token that is already stored.
                store.save(newAccess, json.optString("refresh_token", ""));
                return response.request().newBuilder()
                        .header("Authorization", "Bearer " + newAccess)
                        .build();
            } catch (RefreshRejectedException e) {
                // Server rejected the refresh token: the session is dead.
                Log.w(TAG, "refresh token rejected, clearing session: " + e.getMessage());
                // After this, later 401s stop at the empty refresh token and make no server call.
                store.clear();
                return null;
            } catch (Exception e) {
                // Transient failure: keep the stored tokens so a later attempt can retry.
                // The original 401 still flows to the caller as-is.
                Log.w(TAG, "refresh unavailable, keeping session: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Counts this response plus its priorResponse chain. The first 401 gives 1, and a 401 on the
     * replay gives 2. A 401 that follows a redirect also counts 2, so it is not refreshed.
     */
    private static int responseCount(Response response) {
        int count = 1;
        Response prior = response.priorResponse();
        while (prior != null) {
            count++;
            prior = prior.priorResponse();
        }
        return count;
    }
}
