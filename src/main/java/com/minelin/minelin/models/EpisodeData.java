package com.minelin.minelin.models;

import java.io.Serializable;

/**
 * An episode of a season. id is the episode's own id, episode_num its number in the season (the
 * API's "episode_id"). Serializable, because the episode list travels in a Bundle.
 */
public class EpisodeData implements Serializable {
    private String id, episode_num, movie_id, season_id, title, description, poster, release_date, rating, runtime;

    public EpisodeData(String id, String episode_num, String movie_id, String season_id, String title, String description,
                       String poster, String release_date, String rating, String runtime) {
        this(episode_num, id, title, description, poster, release_date, rating, runtime);
        this.movie_id = movie_id;
        this.season_id = season_id;
    }

    /**
     * Without movie and season; the episode number comes first here, as the player passes it.
     */
    public EpisodeData(String episode_num, String id, String title, String description, String poster,
                       String release_date, String rating, String runtime) {
        this.id = id;
        this.episode_num = episode_num;
        this.title = title;
        this.description = description;
        this.poster = poster;
        this.release_date = release_date;
        this.rating = rating;
        this.runtime = runtime;
    }

    public String getId() {
        return id;
    }

    public String getEpisode_num() {
        return episode_num;
    }

    public String getSeason_id() {
        return season_id;
    }
}
