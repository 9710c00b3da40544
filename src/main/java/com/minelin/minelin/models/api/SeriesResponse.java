package com.minelin.minelin.models.api;

import java.util.ArrayList;

/**
 * Series detail (Gson). is_favorite is a primitive (absent means false) because the caller unboxes
 * it; year is a String because it goes to setText.
 */
public class SeriesResponse {
    String backdrop, year, rating, description, poster;
    boolean is_favorite;
    ArrayList<SeasonResponse> seasons;
    ArrayList<MovieResponse.Genre> genres;
    ArrayList<Actor> actors;

    public String getBackdrop() {
        return backdrop;
    }

    public boolean getIs_favorite() {
        return is_favorite;
    }

    public String getYear() {
        return year;
    }

    public String getRating() {
        return rating;
    }

    public String getDescription() {
        return description;
    }

    public String getPoster() {
        return poster;
    }

    public ArrayList<SeasonResponse> getSeasons() {
        return seasons;
    }

    public ArrayList<MovieResponse.Genre> getGenres() {
        return genres;
    }

    public ArrayList<Actor> getActors() {
        return actors;
    }

    /**
     * The same actor entry as the movie detail's.
     */
    public static class Actor extends MovieResponse.Actor {
    }
}
