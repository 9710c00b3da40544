/*
 * Immutable holder for one menu category and its sub-categories; the constructor sets every value
 * once and getters read them back, with no validation or copying.
 */
package com.minelin.minelin.models;

import java.util.ArrayList;

/**
 * A category of a menu, with its sub-categories (null for menus that have none).
 */
public class CategoryMenuData {
    private final int id;
    private final String title, image;
    /**
     * Held by reference, so the getter returns the caller's own list and any later change to that
     * list shows through this object.
     */
    private final ArrayList<SubCategory> sub_category;

    public CategoryMenuData(int id, String title, String image, ArrayList<SubCategory> sub_category) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.sub_category = sub_category;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public ArrayList<SubCategory> getSub_category() {
        return sub_category;
    }

    /**
     * A sub-category entry: the same id, title and image as its parent category, but no further
     * nesting.
     */
    public static class SubCategory {
        private final int id;
        private final String title, image;

        public SubCategory(int id, String title, String image) {
            this.id = id;
            this.title = title;
            this.image = image;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getImage() {
            return image;
        }
    }
}
