package com.minelin.minelin.EventBus;

/**
 * Asks for a movie to be removed from the continue-watching history.
 */
public class RemoveHistoryEvent {
    private final String movie_id;

    public RemoveHistoryEvent(String movie_id) {
        this.movie_id = movie_id;
    }

    public String getMovie_id() {
        return movie_id;
    }
}
