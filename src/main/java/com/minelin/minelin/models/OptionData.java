/*
 * Immutable report reason. The constructor sets id, title and extra, and getters expose only id
 * and title.
 */
package com.minelin.minelin.models;

/**
 * One reason in the report dialog.
 */
public class OptionData {
    private final String id, title, extra;

    public OptionData(String id, String title, String extra) {
        this.id = id;
        this.title = title;
        this.extra = extra;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
