package com.minelin.minelin.vpn;

import org.json.JSONException;
import org.json.JSONObject;

/** A registered WARP account config. */
public final class WarpConfig {

    public final String privateKey;
    public final String peerPublicKey;
    public final String addressV4;
    public final String endpointHost;
    /** V4 peer host from the registration response, without its port. */
    public final String peerV4;
    public final String accountId;
    public final String token;
    /** Registration time in epoch ms. */
    public final long registeredAtMs;

    public WarpConfig(String privateKey, String peerPublicKey, String addressV4,
                      String endpointHost, String peerV4, String accountId,
                      String token, long registeredAtMs) {
        this.privateKey = privateKey;
        this.peerPublicKey = peerPublicKey;
        this.addressV4 = addressV4;
        this.endpointHost = endpointHost;
        this.peerV4 = peerV4;
        this.accountId = accountId;
        this.token = token;
        this.registeredAtMs = registeredAtMs;
    }

    /** Builds the engine JSON with the given endpoint substituted in. */
    public String toEngineJson(String endpoint) throws JSONException {
        // Only the keys, the v4 address and the given endpoint reach the engine. The account id,
        // token, endpoint host, peer host and timestamp stay out. With org.json, a null value
        // leaves its key out instead of writing null.
        return new JSONObject()
                .put("privateKey", privateKey)
                .put("peerPublicKey", peerPublicKey)
                .put("addressV4", addressV4)
                .put("endpoint", endpoint)
                .toString();
    }
}
