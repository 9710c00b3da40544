/*
 * Callback receiving a clicked SourceMovieData source together with a logo string.
 */
package com.minelin.minelin;

import com.minelin.minelin.models.SourceMovieData;

public interface EpClickListener {
    void onEpClick(SourceMovieData source, String logo);
}
