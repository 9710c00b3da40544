/*
 * Wraps a list of Package entries. Each entry is a mutable set of an int id, three text fields and
 * an int is_deliver. The list field is package-private and is never initialised here, so it stays
 * null unless code in this package assigns it.
 */
package com.minelin.minelin.models.api;

import java.util.ArrayList;

public class PackageResponse {
    ArrayList<Package> _package;

    /**
     * Package is an inner, non-static class, so each instance needs an enclosing PackageResponse,
     * created as response.new Package(...), and keeps a reference to it. Unlike RedeemData, it
     * carries no price_point.
     */
    public class Package {

        private int id;
        private String title_point;
        private String image;
        private String full_name;
        private int is_deliver;

        public Package(int id, String title_point, String image, String full_name, int is_deliver) {

            this.id = id;
            this.title_point = title_point;
            this.image = image;
            this.full_name = full_name;
            this.is_deliver = is_deliver;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle_point() {
            return title_point;
        }

        public void setTitle_point(String title_point) {
            this.title_point = title_point;
        }
        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
        public String getFull_name() {
            return full_name;
        }

        public void setFull_name(String full_name) {
            this.full_name = full_name;
        }
        public int getIs_deliver() {
            return is_deliver;
        }

        public void setIs_deliver(int is_deliver) {
            this.is_deliver = is_deliver;
        }
    }
}
