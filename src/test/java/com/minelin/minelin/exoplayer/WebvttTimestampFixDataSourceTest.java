package com.minelin.minelin.exoplayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WebvttTimestampFixDataSourceTest {
    @Test
    public void longFractionsAreTruncatedToMilliseconds() {
        assertEquals("WEBVTT\n\n00:01:23.456 --> 01:02.999\nHi 1.5000",
                WebvttTimestampFixDataSource.fixTimestamps("WEBVTT\n\n00:01:23.4567 --> 01:02.99999\nHi 1.5000"));
        assertEquals("00:00:01.250 --> 00:00:02.000",
                WebvttTimestampFixDataSource.fixTimestamps("00:00:01.250 --> 00:00:02.000"));
    }
}
