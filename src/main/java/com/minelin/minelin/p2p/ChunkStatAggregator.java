package com.minelin.minelin.p2p;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Aggregates per-segment (chunk) stats in memory and is drained periodically.
 */
public class ChunkStatAggregator {

    /**
     * One aggregated bucket: chunks grouped by (swarmId, downloadSource).
     */
    public static final class Batch {
        public final String swarmId;
        public final String downloadSource;
        public long downloadSize;
        public int segmentCount;

        Batch(String swarmId, String downloadSource) {
            this.swarmId = swarmId;
            this.downloadSource = downloadSource;
        }
    }

    /** Flush interval (ms). */
    public static final long FLUSH_INTERVAL_MS = 10000L;

    /** Key = {@code swarmId + "\n" + downloadSource} → pending aggregated bucket. */
    private final Map<String, Batch> pending = new LinkedHashMap<>();

    /** Fold one chunk into the pending bucket for (swarmId, downloadSource). */
    public synchronized void add(String swarmId, String downloadSource,
                                 long downloadSize) {
        // The newline separator keeps ("ab","c") and ("a","bc") apart, as long as neither part
        // contains a newline. A null part becomes the text "null" in the key, and the Batch stores
        // the null.
        String key = swarmId + "\n" + downloadSource;
        Batch b = pending.get(key);
        if (b == null) {
            b = new Batch(swarmId, downloadSource);
            // LinkedHashMap keeps first-seen order, so drain() returns buckets in the order their
            // keys first appeared since the last drain.
            pending.put(key, b);
        }
        // Example: add("s","x",1000) then add("s","x",500) gives one Batch with downloadSize 1500
        // and segmentCount 2.
        b.downloadSize += downloadSize;
        b.segmentCount += 1;
    }

    /** Return all pending aggregated buckets and reset the accumulator. */
    public synchronized List<Batch> drain() {
        // Copies the values before clearing. Later adds then create new Batch objects instead of
        // changing returned ones. With nothing pending, the result is an empty list, never null.
        List<Batch> out = new ArrayList<>(pending.values());
        pending.clear();
        return out;
    }
}
