/*
 * Immutable actor record, filled once by the constructor and read through one getter per field.
 */
package com.minelin.minelin.models;

/**
 * An actor: id, name, the character played and the profile picture URL.
 */
public class PersonData {
    private final int id;
    private final String name, character_name, profile_path;

    public PersonData(int id, String name, String character_name, String profile_path) {
        this.id = id;
        this.name = name;
        this.character_name = character_name;
        // Stored as given, so a null or empty URL passes through unchanged and display code must
        // cope with a missing picture.
        this.profile_path = profile_path;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCharacter_name() {
        return character_name;
    }

    public String getProfile_path() {
        return profile_path;
    }
}
