package com.minelin.minelin.Adapter;

import java.util.List;

/**
 * Guards adapter clicks: a click position is RecyclerView.NO_POSITION (-1) while an update is
 * pending, or may be stale after the list shrank.
 */
public final class ClickPosition {
    private ClickPosition() {
    }

    public static boolean isValid(List<?> data, int position) {
        return data != null && position >= 0 && position < data.size();
    }
}
