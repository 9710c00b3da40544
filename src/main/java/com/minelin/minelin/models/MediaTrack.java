package com.minelin.minelin.models;

/**
 * A player track. The players hand lists of these to the option dialogs as Gson JSON, and the
 * dialogs read the keys id, name, type and isSupport back: the field names are those keys.
 */
public class MediaTrack {
    private final int id;
    private final String name, type;
    private final boolean isSupport;

    public MediaTrack(int id, String name, String type, boolean isSupport) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.isSupport = isSupport;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
