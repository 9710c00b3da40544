/*
 * Immutable promotion banner: the constructor sets id, title and image URL, and only the image URL
 * is exposed.
 */
package com.minelin.minelin.models;

/**
 * A promotion banner.
 */
public class PromotionData {
    private final int id;
    private final String title, image_url;

    public PromotionData(int id, String title, String image_url) {
        this.id = id;
        this.title = title;
        this.image_url = image_url;
    }

    public String getImage_url() {
        return image_url;
    }
}
