/*
 * Gson target for the Muay fight reply. The match object wraps a data list, and each fight gives
 * the red and blue names, its start time as text and the channels that carry it. Nothing is
 * converted or checked, and the field names are the reply's keys.
 */
package com.minelin.minelin.models.api;

import java.util.ArrayList;

/**
 * Muay fights (Gson): {"match": {"data": [...]}}.
 */
public class MuayMatchResponse {
    public Match match;

    public static class Match {
        ArrayList<Data> data;

        public ArrayList<Data> getData() {
            return data;
        }

        public static class Data {
            String red_name, blue_name, start_time;
            ArrayList<Channel> channels;

            public String getRed_name() {
                return red_name;
            }

            public String getBlue_name() {
                return blue_name;
            }

            public String getStart_time() {
                return start_time;
            }

            public ArrayList<Channel> getChannels() {
                return channels;
            }

            public static class Channel {
                /**
                 * Gson leaves this at 0 when a channel entry has no channel_id key.
                 */
                int channel_id;
                String name, logo;

                public int getChannel_id() {
                    return channel_id;
                }

                public String getName() {
                    return name;
                }

                public String getLogo() {
                    return logo;
                }
            }
        }
    }
}
