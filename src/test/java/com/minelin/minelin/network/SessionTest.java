/*
 * Signs in to the shared local server and checks how HttpClientUtil handles a session. A 401
 * triggers one refresh and a replay of the request. A refresh that fails empties the stored tokens
 * and passes the 401 on. An encrypted top-up history decrypts to the server's rows. Each test
 * records the size of the server's request log before its call and reads only the entries added
 * after that point.
 */
package com.minelin.minelin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.LocalServer;

/** Tokens, refresh and the encrypted envelope, through HttpClientUtil against the local server. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * TestServer.get starts the server on first use; every test in the JVM shares it and its log.
     */
    private final LocalServer server = TestServer.get();
    private final PrefsTokenStore store = new PrefsTokenStore();

    /** The API requests the server logged after the first `from`, without the caller's address. */
    private List<String> requestsSince(int from) {
        List<String> out = new ArrayList<>();
        // Starting at the recorded index leaves out the sign-in and earlier tests' requests.
        for (String line : server.log().subList(from, server.log().size())) {
            // Keeps only API lines and drops everything up to the first space, so "addr GET
            // /api/v3/user 200" becomes "GET /api/v3/user 200".
            if (line.contains(" /api/")) out.add(line.substring(line.indexOf(' ') + 1));
        }
        return out;
    }

    @Test
    public void expiredAccessTokenIsRefreshedOnceAndReplayed() throws Exception {
        TestServer.signIn("0811111111", "secret123");
        String access = store.accessToken(), refresh = store.refreshToken();
        // The server now rejects this access token, while the refresh token stays valid.
        server.expireAccessToken(access);
        int from = server.log().size();

        TestServer.Reply reply = TestServer.call(cb -> HttpClientUtil.get(ApiNetwork.USER, cb));

        assertEquals(200, reply.code);
        assertEquals(1001, new JSONObject(reply.body).getInt("id"));
        // Exactly one refresh, followed by one replay of the original request.
        assertEquals(List.of("GET /api/v3/user 401", "POST /api/v3/refresh 200", "GET /api/v3/user 200"), requestsSince(from));
        // A successful refresh replaces both stored tokens.
        assertNotEquals(access, store.accessToken());
        assertNotEquals(refresh, store.refreshToken());
    }

    @Test
    public void revokedRefreshTokenClearsTheSessionAndThe401ReachesTheCaller() throws Exception {
        TestServer.signIn("0811111111", "secret123");
        // Logging out on the server makes both the next request and its refresh attempt get 401.
        assertEquals(200, TestServer.call(cb -> HttpClientUtil.get(ApiNetwork.AUTH_LOGOUT, cb)).code);
        int from = server.log().size();

        TestServer.Reply reply = TestServer.call(cb -> HttpClientUtil.get(ApiNetwork.USER, cb));

        assertEquals(401, reply.code);
        // After a failed refresh, the request is not replayed.
        assertEquals(List.of("GET /api/v3/user 401", "POST /api/v3/refresh 401"), requestsSince(from));
        // Cleared tokens read back from the store as empty strings.
        assertEquals("", store.accessToken());
        assertEquals("", store.refreshToken());
    }

    @Test
    public void decryptReadsTheTopUpHistoryTheServerWrapped() throws Exception {
        TestServer.signIn("0811111111", "secret123");

        String body = TestServer.call(cb -> HttpClientUtil.get(ApiNetwork.TOPUP_HISTORY, cb)).body;

        JsonObject envelope = new Gson().fromJson(body, JsonObject.class);
        assertEquals("1", envelope.get("xapp").getAsString());
        // Callers pass enc both with its JSON quotes (Gson's toString) and without.
        String quoted = Decrypt.ldecrypt(envelope.get("enc").toString());
        // Gson's toString keeps the JSON quotes and getString drops them; both forms must decrypt
        // to the same text.
        assertEquals(quoted, Decrypt.ldecrypt(new JSONObject(body).getString("enc")));
        JSONArray rows = new JSONArray(quoted);
        // The decrypted array has one row per top-up in the account's server data.
        assertEquals(((List<?>) server.user("0811111111").get("topups")).size(), rows.length());
        // The first row's price arrives as a string.
        assertEquals("300", rows.getJSONObject(0).getString("tmpay_price"));
    }
}
