package com.minelin.minelin.exoplayer;

import android.net.Uri;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A DataSource wrapper that fixes WebVTT timestamps with 4+ digit milliseconds
 * (e.g. "00:01:23.4567").
 *
 * This wrapper intercepts reads of .vtt/.webvtt files and fixes the timestamps
 * by truncating to 3 digits before they reach the subtitle parser.
 */
public class WebvttTimestampFixDataSource implements DataSource {

    private static final String TAG = "WebvttTimestampFix";

    /** Timestamp with 4+ digit milliseconds: "HH:MM:SS.nnnn" or "MM:SS.nnnn" */
    private static final Pattern TIMESTAMP_PATTERN =
            Pattern.compile("((?:\\d+:)?\\d{2}:\\d{2})\\.(\\d{4,})");

    private final DataSource upstream;
    private boolean isVttRequest;
    private byte[] fixedData;
    private int readPosition;

    public WebvttTimestampFixDataSource(DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Uri uri = dataSpec.uri;
        String path = uri.getPath();
        String uriStr = uri.toString().toLowerCase();
        // Decided from the URI alone, before upstream is opened: a path ending in .vtt or .webvtt,
        // or ".vtt" or ".webvtt" anywhere in the lowercased URI string, query and host included.
        // getPath() can be null, hence the null check.
        isVttRequest = path != null && (path.toLowerCase().endsWith(".vtt") || path.toLowerCase().endsWith(".webvtt"))
                || uriStr.contains(".vtt") || uriStr.contains(".webvtt");

        long dataLength = upstream.open(dataSpec);

        if (!isVttRequest) {
            return dataLength;
        }

        // Buffer the entire VTT file, fix timestamps, then serve the fixed data
        // Reads upstream to its end whatever dataLength says, so the whole subtitle file is held
        // in memory. A read error is thrown to the player, as upstream's own would be.
        byte[] raw = readAllBytes(upstream, dataLength);
        try {
            // Bytes that are not valid UTF-8 decode to replacement characters, so only UTF-8
            // content passes through byte for byte.
            String content = new String(raw, StandardCharsets.UTF_8);
            String fixed = fixTimestamps(content);
            fixedData = fixed.getBytes(StandardCharsets.UTF_8);
            readPosition = 0;
            Log.d(TAG, "Fixed WebVTT timestamps for: " + uri);
            // Reports the fixed length, not upstream's. Each truncated timestamp is shorter, e.g.
            // ".4567" becoming ".456" drops one byte.
            return fixedData.length;
        } catch (Exception e) {
            Log.e(TAG, "Error fixing WebVTT timestamps, serving raw: " + e.getMessage());
            // Resetting both fields sends every later read() straight to upstream.
            isVttRequest = false;
            fixedData = null;
            return dataLength;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (!isVttRequest || fixedData == null) {
            return upstream.read(buffer, offset, length);
        }

        if (readPosition >= fixedData.length) {
            return C.RESULT_END_OF_INPUT;
        }

        int bytesRemaining = fixedData.length - readPosition;
        int bytesToRead = Math.min(length, bytesRemaining);
        System.arraycopy(fixedData, readPosition, buffer, offset, bytesToRead);
        readPosition += bytesToRead;
        return bytesToRead;
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @Override
    public void close() throws IOException {
        fixedData = null;
        upstream.close();
    }

    /**
     * length can be unset (negative) or very large. Only values from 1 to 10 MiB presize the
     * buffer; anything else starts at 64 KiB. This only sizes the buffer and does not cap it.
     */
    private static byte[] readAllBytes(DataSource source, long length) throws IOException {
        // Use the content-length hint if available
        int initialCapacity = (length > 0 && length <= 10 * 1024 * 1024)
                ? (int) length : 64 * 1024;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(initialCapacity);
        byte[] buf = new byte[8192];
        while (true) {
            int n = source.read(buf, 0, buf.length);
            if (n == C.RESULT_END_OF_INPUT) break;
            baos.write(buf, 0, n);
        }
        return baos.toByteArray();
    }

    /**
     * Replace timestamps like "00:01:23.4567" with "00:01:23.456".
     * Only affects timestamps with 4 or more digits after the dot.
     */
    static String fixTimestamps(String vttContent) {
        // Only fractions of 4 or more digits match, so 3-digit timestamps are left alone. The
        // hours part is optional, and \d{4,} is greedy, so "45678" is taken whole.
        Matcher m = TIMESTAMP_PATTERN.matcher(vttContent);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String hms = m.group(1);       // "00:01:23"
            String msDigits = m.group(2);  // "4567" or "45678"
            // Take only first 3 digits for milliseconds
            String ms3 = msDigits.substring(0, 3);
            // This truncates and never rounds: ".4569" becomes ".456". The group has at least 4
            // digits, so substring(0, 3) is always in range. The replacement holds only digits,
            // colons and a dot, so appendReplacement finds no '$' or '\' to interpret.
            m.appendReplacement(sb, hms + "." + ms3);
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static final class Factory implements DataSource.Factory {

        private final DataSource.Factory upstreamFactory;

        public Factory(DataSource.Factory upstreamFactory) {
            this.upstreamFactory = upstreamFactory;
        }

        @Override
        public DataSource createDataSource() {
            // Each created source gets its own wrapper, because the buffered data and read
            // position belong to one instance.
            return new WebvttTimestampFixDataSource(upstreamFactory.createDataSource());
        }
    }
}
