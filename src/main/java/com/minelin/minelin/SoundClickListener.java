package com.minelin.minelin;

import com.minelin.minelin.models.SourceMovieData;

/**
 * The int index comes first, followed by the SourceMovieData.
 */
public interface SoundClickListener {
    void onSoundClick(int i, SourceMovieData soundData);
}
