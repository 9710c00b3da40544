/*
 * Gson target for the football match reply. The top-level match object wraps a data list, and each
 * entry holds the match's text fields and its channels. Gson fills every field from the key of the
 * same name, and the getters return it unchanged, with no conversion or validation.
 */
package com.minelin.minelin.models.api;

import java.util.ArrayList;

/**
 * Football matches (Gson): {"match": {"data": [...]}}. A channel_id of 0 means no channel.
 */
public class FootballMatchResponse {
    public Match match;

    public static class Match {
        /**
         * Null when the data key is absent; an empty JSON array gives an empty list instead.
         */
        ArrayList<Data> data;

        public ArrayList<Data> getData() {
            return data;
        }

        public static class Data {
            /**
             * All values, including datetime, stay as the reply's strings; nothing is parsed at
             * this level.
             */
            String id, matchname, hometeam, ht_logo, awayteam, at_logo, league, league_image, datetime;
            ArrayList<Channel> channel;

            public String getId() {
                return id;
            }

            public String getMatchname() {
                return matchname;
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

            public String getLeague_image() {
                return league_image;
            }

            public String getDatetime() {
                return datetime;
            }

            public ArrayList<Channel> getChannel() {
                return channel;
            }

            public static class Channel {
                /**
                 * Read as an int. When the key is missing, Gson leaves it at 0, the same value the
                 * reply uses for "no channel", so callers cannot tell the two cases apart.
                 */
                int channel_id;
                String name, code, s, logo, category;

                public int getChannel_id() {
                    return channel_id;
                }

                public String getName() {
                    return name;
                }

                public String getCode() {
                    return code;
                }

                public String getS() {
                    return s;
                }

                public String getLogo() {
                    return logo;
                }

                public String getCategory() {
                    return category;
                }
            }
        }
    }
}
