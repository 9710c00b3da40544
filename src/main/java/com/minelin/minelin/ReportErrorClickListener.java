/*
 * Callback receiving the chosen problem item and an id, both as strings.
 */
package com.minelin.minelin;

public interface ReportErrorClickListener {
    void reportErrorClick(String problemItem, String id);
}
