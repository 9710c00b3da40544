package com.minelin.minelin.EventBus;

/**
 * В классе содержиться информация о ошибки воспроизведения в плеере
 **/
public class PlayerReportErrorEvent {
    private final String id;
    private final String title;
    private final String movie_id;

    /**
     * The argument order is id, title, movie_id. All three are Strings, so swapping them still
     * compiles.
     */
    public PlayerReportErrorEvent(String id, String title, String movie_id) {
        this.id = id;
        this.title = title;
        this.movie_id = movie_id;
    }
}
