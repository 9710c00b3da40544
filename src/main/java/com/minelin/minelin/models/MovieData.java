/*
 * Mutable holder for one entry keyed by movie_id, with every value held as text except the Boolean
 * isThaiSub. Four constructors fill different subsets of fields and are told apart by argument
 * count and types. Any field a constructor skips stays null, except isThaiSub, which starts false.
 * Each field has a plain getter and setter that do no checking.
 */
package com.minelin.minelin.models;

public class MovieData {
    private String movie_id, title, image_url, type, last_time,
            season_id, ep_id
                    , cat_id
                    , watch_time ;
    private String sound_id;
    private String season_no;
    private String sound_idx;
    private String tag;
    /**
     * Starts false, so the two constructors that never assign it leave it false. The other two
     * copy their argument, so passing null there makes getIsThaiSub return null.
     */
    private Boolean isThaiSub = false;

    /**
     * Six-argument form: sets id, title, image_url, type, tag and isThaiSub, and puts last_time at
     * "0". The season, episode, category, watch-time and sound fields stay null.
     */
    public MovieData(String movie_id, String title, String image_url, String type, String tag, Boolean isThaiSub) {
        this.movie_id = movie_id;
        this.title = title;
        this.image_url = image_url;
        this.type = type;
        this.tag = tag;
        last_time = "0";
        this.isThaiSub = isThaiSub;
    }

    /**
     * Seven-String form: adds last_time, season_id and ep_id. tag and cat_id stay null and
     * isThaiSub keeps its false default.
     */
    public MovieData(String movie_id, String title, String image_url, String type, String last_time, String season_id, String ep_id) {
        this.movie_id = movie_id;
        this.title = title;
        this.image_url = image_url;
        this.type = type;
        this.last_time = last_time;
        this.season_id = season_id;
        this.ep_id = ep_id;
    }

    /**
     * Eight-String form: here cat_id comes before season_id, while the seven-String form puts
     * season_id sixth. Swapping these two arguments still compiles but stores each value in the
     * other field. ep_id stays null and isThaiSub keeps false.
     */
    public MovieData(String movie_id, String title, String image_url, String type, String last_time, String cat_id, String season_id, String tag) {
        this.movie_id = movie_id;
        this.title = title;
        this.image_url = image_url;
        this.type = type;
        this.last_time = last_time;
        this.cat_id = cat_id;
        this.season_id = season_id;
        this.tag = tag;
    }

    /**
     * Full form that takes every field in declaration order and stores each value as given, nulls
     * included.
     */
    public MovieData(String movie_id, String title, String image_url, String type, String last_time, String season_id, String ep_id, String cat_id, String watch_time, String sound_id, String season_no, String sound_idx, String tag, Boolean isThaiSub) {
        this.movie_id = movie_id;
        this.title = title;
        this.image_url = image_url;
        this.type = type;
        this.last_time = last_time;
        this.season_id = season_id;
        this.ep_id = ep_id;
        this.cat_id = cat_id;
        this.watch_time = watch_time;
        this.sound_id = sound_id;
        this.season_no = season_no;
        this.sound_idx = sound_idx;
        this.tag = tag;
        this.isThaiSub = isThaiSub;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMovie_id() {
        return movie_id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getLast_time() {
        return last_time;
    }

    public String getSeason_id() {
        return season_id;
    }

    public String getEp_id() {
        return ep_id;
    }

    public void setMovie_id(String movie_id) {
        this.movie_id = movie_id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void setLast_time(String last_time) {
        this.last_time = last_time;
    }

    public void setSeason_id(String season_id) {
        this.season_id = season_id;
    }

    public void setEp_id(String ep_id) {
        this.ep_id = ep_id;
    }

    public String getCat_id() {
        return cat_id;
    }

    public void setCat_id(String cat_id) {
        this.cat_id = cat_id;
    }

    public String getWatch_time() {
        return watch_time;
    }

    public void setWatch_time(String watch_time) {
        this.watch_time = watch_time;
    }


    public String getSound_id() {
        return sound_id;
    }

    public void setSound_id(String sound_id) {
        this.sound_id = sound_id;
    }

    public String getSeason_no() {
        return season_no;
    }

    public void setSeason_no(String season_no) {
        this.season_no = season_no;
    }

    public String getSound_idx() {
        return sound_idx;
    }

    public void setSound_idx(String sound_idx) {
        this.sound_idx = sound_idx;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns the Boolean object itself, which is null if null was passed to a constructor or
     * setter. Unboxing that null to a boolean throws NullPointerException.
     */
    public Boolean getIsThaiSub() {
        return isThaiSub;
    }

    public void setIsThaiSub(Boolean isThaiSub) {
        this.isThaiSub = isThaiSub;
    }
}
