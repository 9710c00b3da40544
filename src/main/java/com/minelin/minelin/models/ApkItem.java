package com.minelin.minelin.models;

/**
 * An APK to download: where from, and the file name to save it under.
 */
public class ApkItem {
    private final String url, filename;

    public ApkItem(String url, String filename) {
        this.url = url;
        this.filename = filename;
    }

    public String getUrl() {
        return url;
    }

    public String getFilename() {
        return filename;
    }
}
