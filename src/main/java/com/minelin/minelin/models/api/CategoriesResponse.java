/*
 * Gson target for the category reply. Each top-level key maps to a list of Movie entries, and each
 * entry may carry a list of sub-categories. The fields are package-private, filled by reflection
 * and read through getters.
 */
package com.minelin.minelin.models.api;

import java.util.ArrayList;

/**
 * The category lists of every menu (Gson). vip and football_leagues may be absent (null).
 */
public class CategoriesResponse {
    /**
     * Gson sets a field only when its key is present, so any of these lists can be null, not only
     * vip and football_leagues.
     */
    public ArrayList<Movie> movie, series, tv, vip, football_leagues;

    public static class Movie {
        int id;
        String title, image;
        ArrayList<Category> sub_category;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getImage() {
            return image;
        }

        public ArrayList<Category> getSub_category() {
            return sub_category;
        }

        public static class Category {
            int id;
            String title, image;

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
}
