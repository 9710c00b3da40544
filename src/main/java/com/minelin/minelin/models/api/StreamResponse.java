/*
 * Mutable holder of a stream's name and url, plus two int settings, enable_sub and p2p_enable,
 * each with a plain getter and setter.
 */
package com.minelin.minelin.models.api;

public class StreamResponse {
    String name, url;
    /**
     * Both are ints here, while StreamTVResponse keeps its p2p_enable as a String, so comparing
     * the two needs a conversion. Any int is stored without checks.
     */
    int enable_sub, p2p_enable;

    public StreamResponse(String name, String url, int enable_sub, int p2p_enable) {
        this.name = name;
        this.url = url;
        this.enable_sub = enable_sub;
        this.p2p_enable = p2p_enable;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getEnable_sub() {
        return enable_sub;
    }

    public void setEnable_sub(int enable_sub) {
        this.enable_sub = enable_sub;
    }

    public int getP2p_enable() {
        return p2p_enable;
    }

    public void setP2p_enable(int p2p_enable) {
        this.p2p_enable = p2p_enable;
    }
}
