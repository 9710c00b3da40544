/*
 * Registers a new account in three steps: it generates a keypair through the engine, posts the
 * public half, then parses the reply. The engine returns JSON with "public" and "private" fields.
 * Only the public key leaves the device; the private key is copied straight into the returned
 * WarpConfig.
 */
package com.minelin.minelin.vpn;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-shot Cloudflare WARP registration: generates a WireGuard keypair through the engine,
 * POSTs the public key to the registration endpoint, and parses the response into a
 * {@link WarpConfig}.
 */
public final class WarpRegistrar {

    public interface Http {
        /** POSTs a JSON body and returns the response body. */
        String postJson(String url, String jsonBody, Map<String, String> headers) throws IOException;
    }

    static final String REG_URL = "https://api.cloudflareclient.com/v0a2158/reg";
    static final String CLIENT_VERSION = "a-6.11-2158";
    static final String USER_AGENT = "okhttp/3.12.1";

    private final Http http;
    private final TunnelEngine engine;
    private final Clock clock;

    public WarpRegistrar(Http http, TunnelEngine engine, Clock clock) {
        this.http = http;
        this.engine = engine;
        this.clock = clock;
    }

    /**
     * Reads the clock once, so the request's tos timestamp and registeredAtMs are the same
     * instant; engine, HTTP and JSON errors propagate with no retry.
     */
    public WarpConfig register() throws Exception {
        JSONObject keyPair = new JSONObject(engine.generateKeyPair());
        long nowMs = clock.nowMs();
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", USER_AGENT);
        headers.put("CF-Client-Version", CLIENT_VERSION);
        String response = http.postJson(REG_URL, requestBody(keyPair.getString("public"), nowMs), headers);
        return parse(response, keyPair.getString("private"), nowMs);
    }

    static String requestBody(String publicKey, long nowMs) throws JSONException {
        // A fresh formatter is made per call because SimpleDateFormat is not thread-safe; the UTC
        // zone makes the literal 'Z' suffix true.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject()
                .put("key", publicKey)
                .put("install_id", "")
                .put("fcm_token", "")
                .put("tos", utc.format(new Date(nowMs)))
                .put("type", "Android")
                .put("model", "PC")
                .put("locale", "en_US")
                .toString();
    }

    static WarpConfig parse(String responseBody, String privateKey, long nowMs) throws JSONException {
        JSONObject json = new JSONObject(responseBody);
        JSONObject config = json.getJSONObject("config");
        // Only the first peer is used, and an empty peers array throws JSONException.
        JSONObject peer = config.getJSONArray("peers").getJSONObject(0);
        JSONObject endpoint = peer.getJSONObject("endpoint");
        String v4 = endpoint.optString("v4", "");
        int colon = v4.lastIndexOf(':');
        String peerV4 = colon > 0 ? v4.substring(0, colon) : v4;
        return new WarpConfig(
                privateKey,
                peer.getString("public_key"),
                config.getJSONObject("interface").getJSONObject("addresses").getString("v4"),
                endpoint.getString("host"),
                peerV4,
                json.getString("id"),
                json.getString("token"),
                nowMs);
    }
}
