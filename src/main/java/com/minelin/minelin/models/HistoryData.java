/*
 * Immutable record of an amount and a created_at value, both held as text and fixed at
 * construction, with no setters.
 */
package com.minelin.minelin.models;

public class HistoryData {
    private final String amount, created_at;

    public HistoryData(String amount, String created_at) {
        this.amount = amount;
        this.created_at = created_at;
    }

    public String getAmount() {
        return amount;
    }

    public String getCreated_at() {
        return created_at;
    }
}
