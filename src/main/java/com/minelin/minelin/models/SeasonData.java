package com.minelin.minelin.models;

/**
 * A season of a series. The id is a String: it is passed on as the "season_id" extra, which the
 * episode screen reads with getString.
 */
public class SeasonData {
    private final String id, season_num;
    private String image;

    public SeasonData(String id, String season_num, String image) {
        this.id = id;
        this.season_num = season_num;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public String getSeason_num() {
        return season_num;
    }

    public String getImage() {
        return image;
    }

    /**
     * SeasonAdapter stores the URL back once it has stripped the quotes around it.
     */
    public void setImage(String image) {
        this.image = image;
    }
}
