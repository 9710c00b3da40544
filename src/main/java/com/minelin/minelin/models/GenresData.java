package com.minelin.minelin.models;

/**
 * A genre shown on a detail page; the id is an int (the genre screen reads it with getInt).
 */
public class GenresData {
    private final int id;
    private final String name, image;

    public GenresData(int id, String name, String image) {
        this.id = id;
        this.name = name;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
