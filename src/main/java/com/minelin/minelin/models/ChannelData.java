package com.minelin.minelin.models;

/**
 * A channel that shows a match. FootballMatchData.ChannelData is this same class under the name the
 * match code uses.
 */
public class ChannelData {
    private final int id;
    private final String name, code, s, logo, category_id;

    public ChannelData(int id, String name, String code, String s, String logo, String category_id) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.s = s;
        this.logo = logo;
        this.category_id = category_id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getLogo() {
        return logo;
    }

    public String getCategory_id() {
        return category_id;
    }
}
