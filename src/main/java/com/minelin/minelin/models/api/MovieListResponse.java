/*
 * Gson target for one page of a paged list. The movie object carries last_page for paging and a
 * data list of items. Every item field is a String or a list of Strings, filled from the key of
 * the same name, and nothing is converted here.
 */
package com.minelin.minelin.models.api;

import java.util.ArrayList;

/**
 * A page of a list (Gson): {"movie": {"last_page", "data": [...]}}. Every value of an item is read
 * as a String (numbers included); sound is the item's list of sound codes.
 */
public class MovieListResponse {
    Movie movie;

    public Movie getMovie() {
        return movie;
    }

    public static class Movie {
        /**
         * The highest page number the server reports; Gson leaves it at 0 when the key is absent.
         */
        int last_page;
        ArrayList<Data> data;

        public int getLast_page() {
            return last_page;
        }

        public ArrayList<Data> getData() {
            return data;
        }

        public static class Data {
            /**
             * Gson turns a JSON number into a String field as its text, so an id sent as 12
             * arrives as "12". Callers must parse these values whenever they need numbers.
             */
            String id, title, image, type, category, last_time, season_id, episode_id, watch_time,
                    sound_id, season_no, sound_idx, poster_tag;
            /**
             * The item's JSON array of sound codes, or null when the key is absent.
             */
            ArrayList<String> sound;

            public String getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public String getImage() {
                return image;
            }

            public String getType() {
                return type;
            }

            public String getCategory() {
                return category;
            }

            public String getLast_time() {
                return last_time;
            }

            public String getSeason_id() {
                return season_id;
            }

            public String getEpisode_id() {
                return episode_id;
            }

            public String getWatch_time() {
                return watch_time;
            }

            public String getSound_id() {
                return sound_id;
            }

            public String getSeason_no() {
                return season_no;
            }

            public String getSound_idx() {
                return sound_idx;
            }

            public String getPoster_tag() {
                return poster_tag;
            }

            public ArrayList<String> getSound() {
                return sound;
            }
        }
    }
}
