/*
 * Tests WebvttTimestampFixDataSource: its static timestamp rewriter, and how its open handles an
 * upstream read that fails partway through.
 */
package com.minelin.minelin.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class WebvttTimestampFixDataSourceTest {
    @Test
    public void longFractionsAreTruncatedToMilliseconds() {
        // Longer fractions are cut, not rounded: .4567 becomes .456 and .99999 becomes .999, while
        // the cue text 1.5000 stays as it is.
        assertEquals("WEBVTT\n\n00:01:23.456 --> 01:02.999\nHi 1.5000",
                WebvttTimestampFixDataSource.fixTimestamps("WEBVTT\n\n00:01:23.4567 --> 01:02.99999\nHi 1.5000"));
        // A timestamp that already has three fraction digits passes through unchanged.
        assertEquals("00:00:01.250 --> 00:00:02.000",
                WebvttTimestampFixDataSource.fixTimestamps("00:00:01.250 --> 00:00:02.000"));
    }

    /** A connection lost while the subtitle file is buffered reaches the player as the error it is. */
    @Test
    public void aReadErrorWhileBufferingIsThrown() {
        // Upstream stub whose first read gives the single byte 'W' and whose later reads throw.
        DataSource upstream = new DataSource() {
            private int reads;

            @Override public void addTransferListener(TransferListener listener) { }
            // The length is unknown, so open has to read until the stream ends, and it meets the
            // second read's exception.
            @Override public long open(DataSpec dataSpec) { return C.LENGTH_UNSET; }
            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                // reads++ > 0 is false only on the first call.
                if (reads++ > 0) throw new IOException("connection reset");
                buffer[offset] = 'W';
                return 1;
            }
            @Override public Uri getUri() { return null; }
            @Override public void close() { }
        };
        // The failure must surface from open, where the file is buffered.
        assertThrows(IOException.class, () -> new WebvttTimestampFixDataSource(upstream)
                .open(new DataSpec(Uri.parse("https://cdn.media-app.example/sub/201.vtt"))));
    }
}
