/*
 * Immutable football match record. The constructor fixes the team names, logos, league and kickoff
 * text together with the list of channels, and getters expose them. The nested ChannelData
 * subclass only forwards its constructor to models.ChannelData, so the channel list is typed by
 * the match's own nested name.
 */
package com.minelin.minelin.models;

import java.util.ArrayList;

/**
 * A football match with the channels that show it. datetime is kept as the API sends it
 * (yyyy-MM-dd'T'HH:mm:ssZ).
 */
public class FootballMatchData {
    private final String id, matchname, hometeam, ht_logo, awayteam, at_logo, league, league_image, datetime;
    private final ArrayList<ChannelData> channel;

    public FootballMatchData(String id, String matchname, String hometeam, String ht_logo, String awayteam, String at_logo,
                             String league, String league_image, String datetime, ArrayList<ChannelData> channel) {
        this.id = id;
        this.matchname = matchname;
        this.hometeam = hometeam;
        this.ht_logo = ht_logo;
        this.awayteam = awayteam;
        this.at_logo = at_logo;
        this.league = league;
        this.league_image = league_image;
        // Nothing is parsed or validated here, so a malformed value is stored unchanged and only
        // fails where a caller parses it.
        this.datetime = datetime;
        this.channel = channel;
    }

    public String getHometeam() {
        return hometeam;
    }

    public String getHt_logo() {
        return ht_logo;
    }

    public String getAwayteam() {
        return awayteam;
    }

    public String getAt_logo() {
        return at_logo;
    }

    public String getLeague() {
        return league;
    }

    public String getDatetime() {
        return datetime;
    }

    public ArrayList<ChannelData> getChannel() {
        return channel;
    }

    /**
     * The match code's name for models.ChannelData, so an array of these is a ChannelData[].
     */
    public static class ChannelData extends com.minelin.minelin.models.ChannelData {
        public ChannelData(int id, String name, String code, String s, String logo, String category_id) {
            // Passes all six values straight to the parent constructor in the same order; the
            // subclass adds no state of its own.
            super(id, name, code, s, logo, category_id);
        }
    }
}
