package com.minelin.minelin.models.api;

import java.util.ArrayList;

/**
 * Movie detail (Gson): field names are the reply's keys. name lists the movie's sound/source names.
 * year is a String so it can go to setText as text; is_favorite may be absent (null).
 */
public class MovieResponse {
    ArrayList<String> name;
    ArrayList<Actor> actor_list;
    ArrayList<Genre> genres;
    String backdrop_path, description, score, year;
    Boolean is_favorite;

    public ArrayList<String> getName() {
        return name;
    }

    public ArrayList<Actor> getActor_list() {
        return actor_list;
    }

    public ArrayList<Genre> getGenres() {
        return genres;
    }

    public String getBackdrop_path() {
        return backdrop_path;
    }

    public String getDescription() {
        return description;
    }

    public String getScore() {
        return score;
    }

    public String getYear() {
        return year;
    }

    public Boolean getIs_favorite() {
        return is_favorite;
    }

    /**
     * An actor entry: the fields are those of models.api.Actor.
     */
    public static class Actor extends com.minelin.minelin.models.api.Actor {
        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCharactor_name() {
            return charactor_name;
        }

        public String getProfile_path() {
            return profile_path;
        }
    }

    public static class Genre {
        int id;
        String title_category, image;

        public int getId() {
            return id;
        }

        public String getTitle_category() {
            return title_category;
        }

        public String getImage() {
            return image;
        }
    }
}
