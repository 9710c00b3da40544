/*
 * Checks that ChunkStatAggregator sums sizes and counts segments per swarm-and-source pair, hands
 * the batches back in the order each pair first appeared, and starts empty again after drain.
 */
package com.minelin.minelin.p2p;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class ChunkStatAggregatorTest {
    @Test
    public void groupsBySwarmAndSourceInFirstSeenOrderAndDrainResets() {
        ChunkStatAggregator aggregator = new ChunkStatAggregator();
        aggregator.add("tv-1", "p2p", 1000);
        aggregator.add("tv-1", "http", 300);
        aggregator.add("tv-1", "p2p", 500);
        aggregator.add("tv-2", "p2p", 7);
        // tv-1/p2p sums 1000 + 500 = 1500 in 2 segments; tv-1/http and tv-2/p2p are the second and
        // third pairs seen.
        List<ChunkStatAggregator.Batch> batches = aggregator.drain();
        assertEquals(3, batches.size());
        assertEquals("p2p", batches.get(0).downloadSource);
        assertEquals(1500, batches.get(0).downloadSize);
        assertEquals(2, batches.get(0).segmentCount);
        assertEquals("http", batches.get(1).downloadSource);
        assertEquals("tv-2", batches.get(2).swarmId);
        // A second drain with nothing added yields an empty list, so drain resets the totals.
        assertEquals(List.of(), aggregator.drain());
    }
}
