/*
 * Sends one blocking JSON POST for WARP registration through a client that ignores every proxy and
 * allows 15 seconds each to connect and to read. A non-2xx status becomes an IOException; any
 * other response returns its body text.
 */
package com.minelin.minelin.vpn;

import java.io.IOException;
import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking JSON POST for {@link WarpRegistrar}. It always goes direct: registration runs while the
 * tunnel is CONNECTING, so it must not go through {@link TunnelProxySelector}.
 */
public final class OkHttpWarpTransport implements WarpRegistrar.Http {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * One client per transport; an explicit NO_PROXY means OkHttp never consults a ProxySelector.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    @Override
    public String postJson(String url, String jsonBody, Map<String, String> headers) throws IOException {
        Request.Builder request = new Request.Builder().url(url).post(RequestBody.create(jsonBody, JSON));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        // try-with-resources closes the response, freeing the connection, whether the body is
        // returned or an exception is thrown.
        try (Response response = client.newCall(request.build()).execute()) {
            // The body is read before the status check, and a missing body counts as an empty
            // string.
            String body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) throw new IOException("registration failed: HTTP " + response.code());
            return body;
        }
    }
}
