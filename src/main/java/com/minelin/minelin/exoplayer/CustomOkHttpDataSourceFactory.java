/*
 * Builds HttpDataSource instances for media3 players that fetch stream bytes with OkHttp. Each new
 * source gets the User-Agent plus the factory's default headers. open builds one request from the
 * DataSpec, checks the status, skips to the wanted position when the server ignored the range, and
 * returns the length to read. read then stays within that length, and close ends the transfer and
 * releases the response. Every source shares one static client that is built lazily.
 */
package com.minelin.minelin.exoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.HttpUtil;

import com.minelin.minelin.R;
import com.minelin.minelin.vpn.TunnelProxySelector;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The players' HTTP data sources, over OkHttp (media3's OkHttp module is not available): every
 * stream request goes through the tunnel's proxy selector like the app's other traffic, and one
 * client is shared, so its connections are dropped whenever the tunnel changes state. Failed
 * responses raise InvalidResponseCodeException, whose message "Response code: N" the players
 * read.
 */
public class CustomOkHttpDataSourceFactory implements HttpDataSource.Factory {

    /**
     * volatile so that the double-checked build in client() publishes a fully built client to
     * other threads.
     */
    private static volatile OkHttpClient client;

    private final String userAgent;
    private final Map<String, String> defaultRequestProperties = new HashMap<>();

    public CustomOkHttpDataSourceFactory(Context context) {
        userAgent = androidx.media3.common.util.Util.getUserAgent(context, context.getString(R.string.app_name));
    }

    /**
     * The client is built on first use; after that, calls read the field without taking the lock.
     */
    private static OkHttpClient client() {
        if (client == null) {
            synchronized (CustomOkHttpDataSourceFactory.class) {
                // Checked again under the lock, because another thread may have built the client
                // while this one waited.
                if (client == null) {
                    // media3's own HTTP source uses the same 8 s connect and read timeouts.
                    client = TunnelProxySelector.get().build(new OkHttpClient.Builder()
                            .connectTimeout(8, TimeUnit.SECONDS)
                            .readTimeout(8, TimeUnit.SECONDS));
                }
            }
        }
        return client;
    }

    /** Headers sent with every request of the sources made from now on (the map is copied). */
    @Override
    public HttpDataSource.Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
        // Clearing first makes each call replace the earlier defaults instead of adding to them;
        // sources already created keep their own maps.
        this.defaultRequestProperties.clear();
        this.defaultRequestProperties.putAll(defaultRequestProperties);
        return this;
    }

    @Override
    public HttpDataSource createDataSource() {
        // Insertion order sets precedence: a default property named User-Agent overrides the built
        // one, and in open the DataSpec's headers override both.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", userAgent);
        headers.putAll(defaultRequestProperties);
        return new OkHttpSource(client(), headers);
    }

    /**
     * Runs one open/read/close cycle at a time: open fills response and stream, read drains
     * stream, close releases both.
     */
    static final class OkHttpSource extends BaseDataSource implements HttpDataSource {
        private final OkHttpClient client;
        private final Map<String, String> requestProperties;
        private DataSpec dataSpec;
        private Response response;
        private InputStream stream;
        private boolean opened;
        private long bytesToRead;
        private long bytesRead;

        OkHttpSource(OkHttpClient client, Map<String, String> requestProperties) {
            super(/* isNetwork= */ true);
            this.client = client;
            this.requestProperties = requestProperties;
        }

        @Override
        public long open(DataSpec dataSpec) throws HttpDataSourceException {
            // The counters are reset because a source may be opened again after close.
            this.dataSpec = dataSpec;
            bytesRead = 0;
            bytesToRead = 0;
            transferInitializing(dataSpec);

            Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
            Map<String, String> headers = new HashMap<>(requestProperties);
            headers.putAll(dataSpec.httpRequestHeaders);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            // Null when position is 0 and length is unset, so a whole-file request has no Range
            // header. For example, position 1000 with length 500 gives bytes=1000-1499.
            String range = HttpUtil.buildRangeRequestHeader(dataSpec.position, dataSpec.length);
            if (range != null) request.header("Range", range);
            // Asking for identity keeps the bytes uncompressed, so the byte counts match stream
            // positions.
            if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) request.header("Accept-Encoding", "identity");
            // A POST without a body still gets an empty one, because OkHttp rejects POST with no
            // body; other bodiless methods send none.
            RequestBody body = dataSpec.httpBody != null ? RequestBody.create(dataSpec.httpBody)
                    : dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST ? RequestBody.create(new byte[0]) : null;
            request.method(dataSpec.getHttpMethodString(), body);

            try {
                // execute blocks the calling thread until the headers arrive.
                response = client.newCall(request.build()).execute();
                stream = response.body().byteStream();
            } catch (IOException e) {
                // Releases whatever was partly opened; response may still be null here.
                closeResponse();
                throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }

            int code = response.code();
            if (!response.isSuccessful()) {
                // A range starting exactly at the end of the document is an empty read, not an error.
                if (code == 416 && dataSpec.position == HttpUtil.getDocumentSize(response.header("Content-Range"))) {
                    opened = true;
                    transferStarted(dataSpec);
                    // bytesToRead is still 0, so with length unset the first read reports end of
                    // input.
                    return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : 0;
                }
                byte[] errorBody;
                try {
                    // An unreadable error body becomes an empty array, so the exception below is
                    // still thrown.
                    errorBody = response.body().bytes();
                } catch (IOException e) {
                    errorBody = new byte[0];
                }
                Map<String, List<String>> responseHeaders = response.headers().toMultimap();
                String message = response.message();
                // Message, headers and body are taken first, because closing releases the
                // response.
                closeResponse();
                IOException cause = code == 416
                        ? new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) : null;
                throw new InvalidResponseCodeException(code, message, cause, responseHeaders, dataSpec, errorBody);
            }

            // A 200 to a range request means the server sent the whole document: skip to position.
            long skip = code == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
            // An explicit DataSpec length takes precedence over Content-Length.
            if (dataSpec.length != C.LENGTH_UNSET) {
                bytesToRead = dataSpec.length;
            } else {
                long contentLength = response.body().contentLength();
                // Example: position 1000 answered with 200 and Content-Length 5000 leaves 4000
                // bytes; an unknown length (-1) leaves reads bounded only by the end of the
                // stream.
                bytesToRead = contentLength != -1 ? contentLength - skip : C.LENGTH_UNSET;
            }
            opened = true;
            transferStarted(dataSpec);
            try {
                // skip may return 0 without reaching the end, so one byte is read to tell a stall
                // from end of stream; ending before position throws EOFException.
                while (skip > 0) {
                    long skipped = stream.skip(skip);
                    if (skipped <= 0) {
                        if (stream.read() == -1) throw new EOFException();
                        skipped = 1;
                    }
                    skip -= skipped;
                }
            } catch (IOException e) {
                closeResponse();
                throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
            return bytesToRead;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
            // A zero-length read returns 0 without touching the stream.
            if (length == 0) return 0;
            if (bytesToRead != C.LENGTH_UNSET) {
                long left = bytesToRead - bytesRead;
                if (left == 0) return C.RESULT_END_OF_INPUT;
                // Caps the read at what is left; for example, asking 4096 with 1000 left reads at
                // most 1000. The cast is exact because the minimum is at most length.
                length = (int) Math.min(length, left);
            }
            try {
                int read = stream.read(buffer, offset, length);
                // The stream ending is reported as END_OF_INPUT, even if fewer bytes arrived than
                // bytesToRead expected.
                if (read == -1) return C.RESULT_END_OF_INPUT;
                bytesRead += read;
                bytesTransferred(read);
                return read;
            } catch (IOException e) {
                throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_READ);
            }
        }

        @Override
        public Uri getUri() {
            // After redirects this is the final URL; before open it is null, and after close it is
            // the DataSpec's uri.
            if (response != null) return Uri.parse(response.request().url().toString());
            return dataSpec == null ? null : dataSpec.uri;
        }

        @Override
        public void close() {
            // The opened flag makes transferEnded run only after a matching transferStarted, and
            // only once if close is called again.
            if (opened) {
                opened = false;
                transferEnded();
            }
            closeResponse();
        }

        private void closeResponse() {
            // Both fields are nulled so getResponseCode, getResponseHeaders and getUri report the
            // closed state.
            if (response != null) response.close();
            response = null;
            stream = null;
        }

        @Override
        public void setRequestProperty(String name, String value) {
            // This changes only this source's own map and applies from the next open.
            requestProperties.put(name, value);
        }

        @Override
        public void clearRequestProperty(String name) {
            requestProperties.remove(name);
        }

        @Override
        public void clearAllRequestProperties() {
            requestProperties.clear();
        }

        @Override
        public int getResponseCode() {
            // -1 when no response is held, before open or after close.
            return response == null ? -1 : response.code();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return response == null ? Collections.emptyMap() : response.headers().toMultimap();
        }
    }
}
