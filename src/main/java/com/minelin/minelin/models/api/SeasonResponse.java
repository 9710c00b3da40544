package com.minelin.minelin.models.api;

import java.util.ArrayList;

/**
 * A season (Gson): in a series' season list, and the reply of the season's episode list.
 * episode_id in an episode is its number in the season; id is the episode's own id.
 */
public class SeasonResponse {
    int id;
    String season_no, poster;
    ArrayList<String> sounds;
    ArrayList<Episode> episodes;

    public int getId() {
        return id;
    }

    public String getSeason_no() {
        return season_no;
    }

    public String getPoster() {
        return poster;
    }

    public ArrayList<String> getSounds() {
        return sounds;
    }

    public ArrayList<Episode> getEpisodes() {
        return episodes;
    }

    public static class Episode {
        String id, episode_id, title, description, poster, release_date, rating, runtime;

        public String getId() {
            return id;
        }

        public String getEpisode_id() {
            return episode_id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getPoster() {
            return poster;
        }

        public String getRelease_date() {
            return release_date;
        }

        public String getRating() {
            return rating;
        }

        public String getRuntime() {
            return runtime;
        }
    }
}
