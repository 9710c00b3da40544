package com.minelin.minelin.models.api;

/**
 * A channel of a TV category (Gson).
 */
public class TVSResponse {
    String id, title, image;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }
}
