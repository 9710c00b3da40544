package com.minelin.minelin.models;

/**
 * A home menu entry: its label, the type it selects and its icon.
 */
public class MenuData {
    private final String title, type;
    private final int drawable;

    public MenuData(String title, String type, int drawable) {
        this.title = title;
        this.type = type;
        this.drawable = drawable;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public int getDrawable() {
        return drawable;
    }
}
