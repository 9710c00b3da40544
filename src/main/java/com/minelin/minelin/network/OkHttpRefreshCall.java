/*
 * Performs a token refresh over HTTP. post builds a JSON body holding the refresh token and sends
 * it synchronously with the client supplied at construction. A success returns the body, a refused
 * token throws RefreshRejectedException, and any other failure throws IOException.
 */
package com.minelin.minelin.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Posts the refresh token as JSON through the given client (one without the authenticator). */
public class OkHttpRefreshCall implements RefreshCall {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client;
    private final String url;

    public OkHttpRefreshCall(OkHttpClient client, String url) {
        this.client = client;
        this.url = url;
    }

    @Override
    public String post(String refreshToken) throws IOException, RefreshRejectedException {
        String json;
        try {
            // A JSONException is rethrown as IOException, so callers treat it as a transient
            // failure rather than a rejection.
            json = new JSONObject().put("refresh_token", refreshToken).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Request request = new Request.Builder().url(url).post(RequestBody.create(json, JSON)).build();
        // try-with-resources closes the response and its body on every path, including both throws
        // below.
        try (Response response = client.newCall(request).execute()) {
            // The body is read once, before the status is checked; when there is no body it
            // becomes an empty string.
            String body = response.body() != null ? response.body().string() : "";
            int code = response.code();
            if (response.isSuccessful()) return body;
            // Only these answers mean the refresh token itself is refused; anything else is transient.
            if (code == 400 || code == 401 || code == 403) {
                throw new RefreshRejectedException("refresh rejected: HTTP " + code);
            }
            throw new IOException("refresh failed: HTTP " + code);
        }
    }
}
