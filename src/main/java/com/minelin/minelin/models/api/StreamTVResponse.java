/*
 * Mutable holder of an int id and five text fields: url, wss, prefer, p2p_enable and sc. The
 * constructor sets all six, and each field has a getter and setter that do no checking.
 */
package com.minelin.minelin.models.api;

public class StreamTVResponse {
    int id;
    /**
     * p2p_enable is a String here but an int in StreamResponse. This class gives no meaning to any
     * of its values.
     */
    String url, wss, prefer, p2p_enable, sc;

    public StreamTVResponse(int id, String url, String wss, String prefer, String p2p_enable, String sc) {
        this.id = id;
        this.url = url;
        this.wss = wss;
        this.prefer = prefer;
        this.p2p_enable = p2p_enable;
        this.sc = sc;
    }



    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getWss() {
        return wss;
    }

    public void setWss(String wss) {
        this.wss = wss;
    }

    public String getPrefer() {
        return prefer;
    }

    public void setPrefer(String prefer) {
        this.prefer = prefer;
    }

    public String getP2p_enable() {
        return p2p_enable;
    }

    public void setP2p_enable(String p2p_enable) {
        this.p2p_enable = p2p_enable;
    }

    public String getSc() {
        return sc;
    }

    public void setSc(String sc) {
        this.sc = sc;
    }
}
