package com.minelin.minelin.models;

/**
 * One choice in the player's option dialogs: an id (track id or episode index), the label shown,
 * the track type and the sound code.
 */
public class OptionPlayer {
    private final String id, title, type, sound;

    public OptionPlayer(String id, String title, String type, String sound) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.sound = sound;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getSound() {
        return sound;
    }
}
