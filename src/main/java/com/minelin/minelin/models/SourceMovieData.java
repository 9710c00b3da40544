package com.minelin.minelin.models;

import java.io.Serializable;

/**
 * One sound (source) of a movie. Serializable, because SoundDialog keeps a list of them in its
 * arguments Bundle.
 */
public class SourceMovieData implements Serializable {
    private final String id, source_name, source;

    public SourceMovieData(String id, String source_name, String source) {
        this.id = id;
        this.source_name = source_name;
        this.source = source;
    }

    public String getSource_name() {
        return source_name;
    }
}
