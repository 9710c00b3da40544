package com.minelin.minelin.network;

/**
 * Performs a download speed test and provides the result in megabits per second (Mb/s).
 */
public class SpeedTest {

    public interface SpeedCallback {
        /**
         * Callback for returning the result of the speed test.
         * @param speedMbps The net download speed in megabits per second.
         */
        void onResult(double speedMbps);

        /**
         * Callback for when an error occurs during the test.
         * @param e The exception that occurred.
         */
        void onError(Exception e);
    }

    /**
     * Runs a download speed test and returns the result in Mb/s.
     *
     * <p>Downloads the provided {@code url} on a background thread and measures the speed.</p>
     *
     * @param url      The URL of the file to test against.
     * @param callback The callback to handle the result or error.
     */
    public static void testDownloadSpeed(String url, SpeedCallback callback) {
        // This thread only queues the request and exits. The callbacks run on the main thread.
        new Thread(() -> {
            // Taken before the request is queued, so the duration includes connection setup and
            // the hop to the main thread.
            long startTime = System.currentTimeMillis();
            HttpClientUtil.get(url, new HttpClientUtil.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    long endTime = System.currentTimeMillis();
                    long duration = endTime - startTime;

                    // Calculate speed in Mb/s
                    // (bytes * 8 bits/byte) / (duration_ms / 1000 ms/s) / 1,000,000 b/Mb
                    double durationInSeconds = duration / 1000.0;
                    int bytesDownloaded = response != null ? response.length() : 0;
                    // Example: 5,000,000 characters in 2,000 ms gives 40,000,000 bits / 2 s /
                    // 1,000,000 = 20 Mb/s. A duration of 0 gives Infinity.
                    double speedMbps = (bytesDownloaded * 8.0) / durationInSeconds / 1000000.0;
                    callback.onResult(speedMbps);
                }

                @Override
                public void onFailure(int code, String error) {
                    callback.onError(new Exception(error));
                }
            });
        }).start();
    }
}
