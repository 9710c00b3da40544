/*
 * Immutable top-up package record whose four strings are fixed by the constructor. Point and price
 * values stay as text, and only id and image have getters.
 */
package com.minelin.minelin.models;

/**
 * A top-up package as the package list gives it.
 */
public class PackageData {
    private final String id, title_point, price_point, image;

    public PackageData(String id, String title_point, String price_point, String image) {
        this.id = id;
        this.title_point = title_point;
        this.price_point = price_point;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }
}
