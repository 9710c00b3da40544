/*
 * Checks how TokenAuthenticator answers a 401. It either returns the request again with a newer
 * bearer token, posting the refresh token through a RefreshCall only when the store still holds
 * the rejected access token, or it returns null. Every test shares one in-memory TokenStore backed
 * by the access, refresh and cleared fields. Each refresh token handed to the call is recorded in
 * posted, so a test can check both the replayed request and whether a refresh happened.
 */
package com.minelin.minelin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class TokenAuthenticatorTest {
    /**
     * Refresh tokens passed to the RefreshCall, in call order; an empty list means no refresh was
     * attempted.
     */
    private final List<String> posted = new ArrayList<>();
    private String access = "A";
    private String refresh = "R";
    private boolean cleared;

    /**
     * save keeps the current refresh token when handed an empty one, so a reply carrying only an
     * access token leaves R in place.
     */
    private final TokenStore store = new TokenStore() {
        @Override public String accessToken() { return access; }
        @Override public String refreshToken() { return refresh; }
        @Override public void save(String a, String r) {
            access = a;
            if (!r.isEmpty()) refresh = r;
        }
        @Override public void clear() {
            access = "";
            refresh = "";
            cleared = true;
        }
    };

    /**
     * A 401 for the user endpoint. A null bearer sends no Authorization header, and prior chains
     * an earlier response, as OkHttp does for a request that was already retried.
     */
    private static Response unauthorized(String bearer, Response prior) {
        Request.Builder request = new Request.Builder().url("https://api.streamhub.example/api/v3/user");
        if (bearer != null) request.header("Authorization", "Bearer " + bearer);
        return new Response.Builder().request(request.build()).protocol(Protocol.HTTP_1_1)
                .code(401).message("Unauthorized").priorResponse(prior).build();
    }

    /**
     * Records each token before delegating, so a call that throws is still counted in posted.
     */
    private TokenAuthenticator authenticator(RefreshCall call) {
        return new TokenAuthenticator(store, token -> {
            posted.add(token);
            return call.post(token);
        });
    }

    @Test
    public void refreshesOnceThenReplaysWithTheNewToken() {
        // The request carried A and the store still holds A, so refresh token R is posted. The
        // reply's B and R2 are saved, and B goes on the replay.
        Request replay = authenticator(t -> "{\"access_token\":\"B\",\"refresh_token\":\"R2\"}")
                .authenticate(null, unauthorized("A", null));
        assertEquals("Bearer B", replay.header("Authorization"));
        assertEquals(List.of("R"), posted);
        assertEquals("R2", refresh);
    }

    @Test
    public void replaysWithANewerStoredTokenWithoutRefreshing() {
        // The store already differs from the failed request's A, as if another call had refreshed
        // first, so stored B is reused and nothing is posted.
        access = "B";
        Request replay = authenticator(t -> "{}").authenticate(null, unauthorized("A", null));
        assertEquals("Bearer B", replay.header("Authorization"));
        assertEquals(List.of(), posted);
    }

    @Test
    public void rejectedRefreshClearsTheSessionAndTransientFailureKeepsIt() {
        // An IOException gives null but leaves A and R stored, so a later 401 can still refresh.
        assertNull(authenticator(t -> {
            throw new IOException("offline");
        }).authenticate(null, unauthorized("A", null)));
        assertEquals("A", access);
        assertEquals("R", refresh);

        // A RefreshRejectedException gives null and clears the store.
        assertNull(authenticator(t -> {
            throw new RefreshRejectedException("revoked");
        }).authenticate(null, unauthorized("A", null)));
        assertEquals(true, cleared);
        // With the session gone, later 401s make no refresh call.
        posted.clear();
        assertNull(authenticator(t -> "{}").authenticate(null, unauthorized("", null)));
        assertEquals(List.of(), posted);
    }

    @Test
    public void aReplayed401AndAnAnonymousRequestAreNotRefreshed() {
        TokenAuthenticator auth = authenticator(t -> "{\"access_token\":\"C\"}");
        // A 401 with a prior response is a failed replay, and one without a bearer was never
        // signed; neither posts a refresh.
        assertNull(auth.authenticate(null, unauthorized("B", unauthorized("A", null))));
        assertNull(auth.authenticate(null, unauthorized(null, null)));
        assertEquals(List.of(), posted);
    }
}
