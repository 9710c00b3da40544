/*
 * Holds three strings fixed at construction: vip_movie, vip_tv and vip_av. Getters return them
 * unchanged, and with no setters, a receiver cannot alter what the sender put in.
 */
package com.minelin.minelin.EventBus;

/**
 * Событие с информацией о подписках
 **/
public class PackageEvent {
    private final String vip_movie;
    private final String vip_tv;
    private final String vip_av;

    public PackageEvent(String vip_movie, String vip_tv, String vip_av) {
        this.vip_movie = vip_movie;
        this.vip_tv = vip_tv;
        this.vip_av = vip_av;
    }

    public String getVip_movie() {
        return vip_movie;
    }

    public String getVip_tv() {
        return vip_tv;
    }

    public String getVip_av() {
        return vip_av;
    }
}
