/*
 * Gson target for the promotions reply: a list of entries, each with an int id and the title and
 * image URL as strings. A missing promotions key leaves the list null.
 */
package com.minelin.minelin.models.api;

import java.util.ArrayList;

/**
 * Promotions (Gson): {"promotions": [{id, title, image_url}]}.
 */
public class PromotionResponse {
    ArrayList<Promotion> promotions;

    public ArrayList<Promotion> getPromotions() {
        return promotions;
    }

    public static class Promotion {
        int id;
        String title, image_url;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getImage_url() {
            return image_url;
        }
    }
}
