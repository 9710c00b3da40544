/*
 * Counts playback retry attempts and answers whether another retry is allowed and how long to wait
 * first. The delay is looked up from the count as it stands before recordAttempt increments it,
 * and reset starts the count over.
 */
package com.minelin.minelin.exoplayer;

public class PlaybackRetryPolicy {

    /** Max retry attempts for ordinary errors */
    public static final int MAX_ATTEMPTS = 6;

    /** Max retry attempts when the target was not found */
    public static final int MAX_ATTEMPTS_NOT_FOUND = 2;

    private static final long[] BACKOFF_MS = {
        1000, 2000, 4000, 8000, 15000, 15000
    };

    private int attempts;

    public boolean shouldRetry() {
        return shouldRetry(false);
    }

    public boolean shouldRetry(boolean notFound) {
        // A not-found error allows retries only while the count is 0 or 1.
        return attempts < (notFound ? MAX_ATTEMPTS_NOT_FOUND : MAX_ATTEMPTS);
    }

    public long nextDelayMs() {
        // Clamps the index, so zero attempts gives 1000 ms and every count from four up gives
        // 15000 ms.
        int idx = Math.min(attempts, BACKOFF_MS.length - 1);
        return BACKOFF_MS[idx];
    }

    public void recordAttempt() { attempts++; }
    public void reset() { attempts = 0; }
    public int getAttempts() { return attempts; }
}
