/*
 * Mutable holder of four text values, season_id, episode_id, last_time and sound_id, each with a
 * getter and setter.
 */
package com.minelin.minelin.models.api;

public class HistoryResponse {
    /**
     * The episode field is called episode_id here but ep_id in MovieData.
     */
    String season_id, episode_id, last_time, sound_id;

    /**
     * The no-argument form leaves all four fields null until the setters are called.
     */
    public HistoryResponse() {
    }

    public HistoryResponse(String season_id, String episode_id, String last_time, String sound_id) {
        this.season_id = season_id;
        this.episode_id = episode_id;
        this.last_time = last_time;
        this.sound_id = sound_id;
    }

    public String getSeason_id() {
        return season_id;
    }

    public void setSeason_id(String season_id) {
        this.season_id = season_id;
    }

    public String getEpisode_id() {
        return episode_id;
    }

    public void setEpisode_id(String episode_id) {
        this.episode_id = episode_id;
    }

    public String getLast_time() {
        return last_time;
    }

    public void setLast_time(String last_time) {
        this.last_time = last_time;
    }

    public String getSound_id() {
        return sound_id;
    }

    public void setSound_id(String sound_id) {
        this.sound_id = sound_id;
    }
}
