package com.minelin.minelin.ui;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical grid that lays out one extra viewport height of rows above and
 * below the visible area.
 */
public class TvGridLayoutManager extends GridLayoutManager {
    public TvGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount, RecyclerView.VERTICAL, false);
    }

    @Override
    protected void calculateExtraLayoutSpace(RecyclerView.State state,
                                             int[] extraLayoutSpace) {
        // Index 0 is the space above and index 1 below. A 1080 px tall list lays out 1080 px of
        // rows on each side, so D-pad focus can move onto rows not yet on screen.
        extraLayoutSpace[0] = getHeight();
        extraLayoutSpace[1] = getHeight();
    }
}
