package com.minelin.minelin.models.api;

import java.util.ArrayList;

/**
 * A season's episodes grouped by sound (Gson). A sound without "episodes" has a null list.
 */
public class Season2Response {
    String id, poster;
    ArrayList<Sound> sounds;

    public String getId() {
        return id;
    }

    public String getPoster() {
        return poster;
    }

    public ArrayList<Sound> getSounds() {
        return sounds;
    }

    public static class Sound {
        String name;
        ArrayList<Episode> episodes;

        public String getName() {
            return name;
        }

        public ArrayList<Episode> getEpisodes() {
            return episodes;
        }
    }

    /**
     * The same episode entry as SeasonResponse's.
     */
    public static class Episode extends SeasonResponse.Episode {
    }
}
