/*
 * Mutable trio of text values linking a sound value to a movie_id and season_id. The constructor
 * sets all three, and the setters replace them one at a time without checks.
 */
package com.minelin.minelin.models;

public class SeasonSoundData {
    private String movie_id, season_id, sound;

    public SeasonSoundData(String movie_id, String season_id, String sound) {
        this.movie_id = movie_id;
        this.season_id = season_id;
        this.sound = sound;
    }

    public String getMovie_id() {
        return movie_id;
    }

    public void setMovie_id(String movie_id) {
        this.movie_id = movie_id;
    }

    public String getSeason_id() {
        return season_id;
    }

    public void setSeason_id(String season_id) {
        this.season_id = season_id;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }
}
