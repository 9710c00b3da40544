/*
 * Adapts the static Wgtunnel bridge to the TunnelEngine interface, so the controller can also run
 * against a substitute engine. Each method forwards one call and lets any exception or error
 * propagate unchanged.
 */
package com.minelin.minelin.vpn;

import com.minelin.wgtunnel.Wgtunnel;

import org.json.JSONObject;

/** Wraps the embedded bridge's static API: all failures -> Exception. */
public final class GoTunnelEngine implements TunnelEngine {

    @Override
    public String generateKeyPair() throws Exception {
        return Wgtunnel.generateKeyPair();
    }

    @Override
    public int start(String configJson) throws Exception {
        // The cast narrows the bridge's return value to the int port that the controller stores in
        // proxyPort.
        return (int) Wgtunnel.start(configJson);
    }

    @Override
    public void reconfigure(String configJson) throws Exception {
        Wgtunnel.reconfigure(configJson);
    }

    @Override
    public void setEndpoint(String hostPort) throws Exception {
        Wgtunnel.setEndpoint(hostPort);
    }

    @Override
    public long lastHandshakeEpochSec() throws Exception {
        // stats() is parsed as JSON. Malformed text or a missing lastHandshakeSec key makes
        // JSONObject throw, and the watchdog treats that throw as a stale handshake.
        return new JSONObject(Wgtunnel.stats()).getLong("lastHandshakeSec");
    }

    @Override
    public boolean probe(int timeoutMs) throws Exception {
        return Wgtunnel.probe(timeoutMs);
    }

    @Override
    public void bindUpdate() throws Exception {
        Wgtunnel.bindUpdate();
    }

    @Override
    public void stop() throws Exception {
        Wgtunnel.stop();
    }
}
