package com.minelin.minelin.vpn;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Builds the ordered endpoint list tried during recovery. Pure logic: no
 * sockets, no Android deps. The peer address is paired with each of the
 * known ports, followed by the configured endpoint host; duplicates are
 * dropped and a still-listed last good endpoint goes first.
 */
public final class EndpointPool {
    /**
     * Ports are tried in this order, after any last good endpoint.
     */
    static final int[] PORTS = {2408, 500, 1701, 4500};

    private EndpointPool() {}

    public static List<String> ordered(WarpConfig config, String lastGood) {
        List<String> out = new ArrayList<>();
        if (!config.peerV4.isEmpty()) {
            for (int port : PORTS) {
                out.add(config.peerV4 + ":" + port);
            }
        }
        if (!config.endpointHost.isEmpty()) {
            out.add(config.endpointHost);
        }
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        // A last good endpoint that is not in the current list is ignored, so an entry from an
        // older identity never leads.
        if (lastGood != null && out.contains(lastGood)) {
            ordered.add(lastGood);
        }
        ordered.addAll(out);
        // Example: with last good at port 500, the order is 500, 2408, 1701, 4500, then the host.
        return new ArrayList<>(ordered);
    }
}
