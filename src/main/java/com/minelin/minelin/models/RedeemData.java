/*
 * Mutable holder for one redeemable item: text id, title_point, image and full_name, plus int
 * price_point and is_deliver. The constructor sets all six fields, and each field has a getter and
 * setter with no validation, so any int, negative included, is accepted.
 */
package com.minelin.minelin.models;

public class RedeemData {

    private String id;
    private String title_point;
    private String image;
    /**
     * An int, so unlike the String fields around it, it can never be null.
     */
    private int price_point;
    private String full_name;
    private int is_deliver;

    public RedeemData(String id, String title_point, String image, int price_point, String full_name, int is_deliver) {
        this.id = id;
        this.title_point = title_point;
        this.image = image;
        this.price_point = price_point;
        this.full_name = full_name;
        this.is_deliver = is_deliver;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public int getPrice_point() {
        return price_point;
    }

    public void setPrice_point(int price_point) {
        this.price_point = price_point;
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
