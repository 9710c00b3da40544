package com.minelin.minelin.vpn;

/**
 * Persisted tunnel state: the enable toggle, the registered WARP config, and the last
 * endpoint that worked.
 */
public interface TunnelStore {

    boolean isEnabled();

    void setEnabled(boolean enabled);

    WarpConfig loadConfig();

    void saveConfig(WarpConfig config);

    String lastGoodEndpoint();

    /**
     * Stores an endpoint that lastGoodEndpoint later returns.
     */
    void saveLastGoodEndpoint(String endpoint);
}
