package com.minelin.minelin.vpn;

/**
 * Control surface of the embedded WG-tunnel core (wgtunnel.Wgtunnel). The API
 * throws checked exceptions, so callers handle one shape. LinkageError (class
 * not loadable) is an Error and must be caught separately by callers.
 */
public interface TunnelEngine {

    /** Generates a new key pair. */
    String generateKeyPair() throws Exception;

    /** Starts the engine + loopback proxy; returns the port. */
    int start(String configJson) throws Exception;

    /** Applies a new config to the running engine. */
    void reconfigure(String configJson) throws Exception;

    /** Switches the peer endpoint of the running engine. */
    void setEndpoint(String hostPort) throws Exception;

    /** Newest peer handshake as epoch seconds; 0 = never. */
    long lastHandshakeEpochSec() throws Exception;

    /** Connectivity probe through the tunnel. */
    boolean probe(int timeoutMs) throws Exception;

    /** Re-binds sockets to the current network after a network change. */
    void bindUpdate() throws Exception;

    /** Full teardown. */
    void stop() throws Exception;
}
