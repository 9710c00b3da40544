/*
 * Wraps one TV entry in a public tv field that can be set through the constructor, through setTv
 * or directly. TV holds an int id and six text fields, each with a getter and setter.
 */
package com.minelin.minelin.models.api;

public class TVCodeResponse {
    public TV tv;

    public TVCodeResponse(TV tv) {
        this.tv = tv;
    }

    public void setTv(TV tv) {
        this.tv = tv;
    }

    /**
     * TV is an inner, non-static class, so building one needs an existing TVCodeResponse. One
     * order that works is new TVCodeResponse(null), then outer.new TV(...), then setTv with the
     * result. The TV keeps a reference to that outer object.
     */
    public class TV {
        int id;
        String title, uri, category, top_channel, image, url_wss;

        public TV(int id, String title, String uri, String category, String top_channel, String image, String url_wss) {
            this.id = id;
            this.title = title;
            this.uri = uri;
            this.category = category;
            this.top_channel = top_channel;
            this.image = image;
            this.url_wss = url_wss;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getTop_channel() {
            return top_channel;
        }

        public void setTop_channel(String top_channel) {
            this.top_channel = top_channel;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getUrl_wss() {
            return url_wss;
        }

        public void setUrl_wss(String url_wss) {
            this.url_wss = url_wss;
        }

    }
}
