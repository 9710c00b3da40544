package com.minelin.minelin.network;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.vpn.TunnelProxySelector;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Static request helpers over one shared client. Every HttpCallback and DownloadCallback method is
 * posted to the main thread.
 */
public class HttpClientUtil {


    private static final String REFRESH_URL = ApiNetwork.REFRESH;

    // Host that receives the session's bearer token
    private static final String API_HOST = HttpUrl.get(REFRESH_URL).host();

    /**
     * Built during class initialization. Any failure in the build is logged and replaced by the
     * fallback client, so loading this class does not fail.
     */
    private static final OkHttpClient client = createOkHttpClient();

    // Media types for requests
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded");

    // Handler for main thread callbacks
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static OkHttpClient createOkHttpClient() {
        try {
            // Bootstrap client used by DNS-over-HTTPS to reach Cloudflare
            OkHttpClient bootstrapClient = buildBootstrapClient();

            // Build the actual client, wiring Cloudflare DNS-over-HTTPS
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .dns(CloudflareDns.getInstance(bootstrapClient));
            // The refresh call uses a client built before the authenticator is attached
            OkHttpClient refreshClient = TunnelProxySelector.get().build(builder);
            // Attached only after refreshClient was built from this builder, so the refresh POST
            // goes through a client that has no TokenAuthenticator.
            builder.authenticator(new TokenAuthenticator(new PrefsTokenStore(),
                    new OkHttpRefreshCall(refreshClient, REFRESH_URL)));
            Log.d("HttpClientUtil", "OkHttpClient configured with system trust anchors and Cloudflare DNS-over-HTTPS");
            // Built a second time from the same builder, which now carries the authenticator.
            return TunnelProxySelector.get().build(builder);
        } catch (Exception e) {
            // The fallback keeps only the timeouts. It has no DNS-over-HTTPS, no token refresh and
            // no tunnel proxy selector.
            Log.e("HttpClientUtil", "Error creating OkHttpClient", e);
            // Fallback to basic client
            return new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
    }

    /**
     * Bootstrap client used only to reach Cloudflare's DNS-over-HTTPS endpoint (1.1.1.1).
     * Certificates and host names are verified against the default trust anchors.
     */
    private static OkHttpClient buildBootstrapClient() throws Exception {
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore loads the platform's default trust anchors.
        trustManagerFactory.init((KeyStore) null);
        // Assumes the first manager from the default factory is an X509TrustManager.
        X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered.
        sslContext.init(null, new TrustManager[]{defaultTrustManager}, new SecureRandom());

        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .sslSocketFactory(sslContext.getSocketFactory(), defaultTrustManager)
                .build();
    }

    // Base request builder with common headers
    private static Request.Builder createBaseRequest(String url) {
            Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("X-App", "1")
                .addHeader("X-Type", "app")
                .addHeader("User-Agent",
                        Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
            // Null only for a malformed URL. In that case no Authorization header is added.
            HttpUrl parsed = HttpUrl.parse(url);
            // The bearer token is sent only to the refresh endpoint's host, compared
            // case-insensitively. Other hosts, such as ipapi.co, never receive it, and
            // TokenAuthenticator ignores their 401s.
            if (parsed != null && API_HOST.equalsIgnoreCase(parsed.host())) {
                // With no stored token this still sends "Bearer " with nothing after it.
                // TokenAuthenticator then goes straight to a refresh.
                builder.addHeader("Authorization", "Bearer " + Prefs.getString("token", ""));
            }
            return builder.addHeader("X-Auth-Version", "2");
    }

    /**
     * Make a GET request
     * @param url The URL to request
     * @param callback Callback for response
     */
    public static void get(String url, HttpCallback callback) {
        get(client, url, callback);
    }

    /**
     * Make a GET request with custom timeout
     * @param url The URL to request
     * @param timeoutMs Timeout in milliseconds
     * @param callback Callback for response
     */
    public static void get(String url, long timeoutMs, HttpCallback callback) {
        // callTimeout bounds the whole call, including connect and reading the body, unlike the 30
        // s per-phase timeouts. A value of 0 means no limit.
        OkHttpClient tempClient = client.newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        get(tempClient, url, callback);
    }

    /**
     * Make a GET request with specific client
     */
    private static void get(OkHttpClient client, String url, HttpCallback callback) {
        Request request = createBaseRequest(url).build();
        // OkHttp runs the call on its own thread, and the results are handed to the main thread
        // through mainHandler.
        client.newCall(request).enqueue(responseCallback(callback, mainHandler::post));
    }

    /**
     * Make a POST request with JSON body
     * @param url The URL to request
     * @param json JSON string body
     * @param callback Callback for response
     */
    public static void post(String url, String json, HttpCallback callback) {
        RequestBody body = RequestBody.create(json, JSON);
        Request request = createBaseRequest(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(responseCallback(callback, mainHandler::post));
    }

    /**
     * Make a POST request with form data
     * @param url The URL to request
     * @param formData Form data string (key=value&key2=value2)
     * @param callback Callback for response
     */
    public static void postForm(String url, String formData, HttpCallback callback) {
        RequestBody body = RequestBody.create(formData == null ? "" : formData, FORM);
        Request request = createBaseRequest(url)
                .post(body)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();
        client.newCall(request).enqueue(responseCallback(callback, mainHandler::post));
    }

    /**
     * Make a DELETE request
     * @param url The URL to request
     * @param callback Callback for response
     */
    public static void delete(String url, HttpCallback callback) {
        Request request = createBaseRequest(url)
                .delete()
                .build();
        client.newCall(request).enqueue(responseCallback(callback, mainHandler::post));
    }

    /**
     * Map an OkHttp outcome to an {@link HttpCallback} invoked via {@code main}
     * (normally {@code mainHandler::post}).
     */
    static Callback responseCallback(HttpCallback callback, Executor main) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures report code 0, which no HTTP status uses. The message may be
                // null.
                if (callback != null) main.execute(() -> callback.onFailure(0, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                final String body;
                // Closes the response and its body even when reading the body fails.
                try (response) {
                    // The whole body is read into memory as a String on the OkHttp thread.
                    body = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    // A body read error is reported as code 0, even though a status line was
                    // received.
                    onFailure(call, e);
                    return;
                }
                // Status and code are read after close, because they do not depend on the body.
                boolean ok = response.isSuccessful();
                int code = response.code();
                if (callback != null) {
                    // Only the captured ok, code and body values reach the main thread, never the
                    // closed response.
                    main.execute(() -> {
                        if (ok) callback.onSuccess(body);
                        else callback.onFailure(code, body);
                    });
                }
            }
        };
    }

    /** True when download progress should be reported: on a whole-percent change, or — when the
     * total size is unknown (contentLength <= 0) — once per MiB boundary. */
    static boolean progressChanged(long contentLength, long downloaded, long newDownloaded) {
        // Example: with a length of 1000, going from 9 to 12 bytes moves the percent from 0 to 1,
        // so this returns true. With an unknown size, 1,048,575 maps to 0 and 1,048,576 maps to 1.
        // No report fires before the first 1% or the first MiB.
        return contentLength > 0
                ? downloaded * 100 / contentLength != newDownloaded * 100 / contentLength
                : (downloaded >> 20) != (newDownloaded >> 20);
    }

    /**
     * Download a file with progress callback
     * @param url The URL to download from
     * @param destinationPath Where to save the file
     * @param callback Callback for progress and result
     */
    public static void downloadFile(String url, String destinationPath, DownloadCallback callback) {
        // Run download in background thread
        new Thread(() -> {
            // Not built with createBaseRequest, so none of the app headers or the bearer token are
            // sent. The shared client's DNS and timeouts still apply.
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // execute blocks the calling thread, which is why the download runs on its own Thread.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    // A length of -1 means the size is unknown, and progress then falls back to
                    // per-MiB reports.
                    long contentLength = response.body().contentLength();

                    // Creates or truncates the destination file. A failed download leaves the
                    // partial file in place.
                    try (InputStream inputStream = response.body().byteStream();
                         FileOutputStream outputStream = new FileOutputStream(destinationPath)) {
                        byte[] buffer = new byte[8 * 1024];
                        long totalBytesRead = 0;
                        int bytesRead;

                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                            long newTotal = totalBytesRead + bytesRead;

                            // Report progress on each whole-percent change, or per MiB when the size is unknown
                            if (callback != null && progressChanged(contentLength, totalBytesRead, newTotal)) {
                                // newTotal is a new local on each pass, so each posted lambda
                                // keeps that chunk's count.
                                mainHandler.post(() -> callback.onProgress(contentLength, newTotal));
                            }
                            totalBytesRead = newTotal;
                        }
                    }

                    if (callback != null) {
                        // Posted only after both streams have closed, so the file is complete when
                        // onSuccess runs.
                        mainHandler.post(callback::onSuccess);
                    }
                } else {
                    if (callback != null) {
                        mainHandler.post(() -> callback.onFailure("Download failed: HTTP " + response.code()));
                    }
                }
            } catch (Exception e) {
                Log.e("HttpClientUtil", "Download error: " + e.getMessage(), e);
                if (callback != null) {
                    // The message may be null.
                    mainHandler.post(() -> callback.onFailure(e.getMessage()));
                }
            }
        }).start();
    }

    /**
     * Callback interface for HTTP responses
     */
    public interface HttpCallback {
        void onSuccess(String response);
        void onFailure(int code, String error);
    }

    /**
     * Callback interface for file downloads
     */
    public interface DownloadCallback {
        void onProgress(long totalBytes, long downloadedBytes);
        void onSuccess();
        void onFailure(String error);
    }
}
