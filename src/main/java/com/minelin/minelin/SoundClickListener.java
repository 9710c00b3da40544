package com.minelin.minelin;

import com.minelin.minelin.models.SourceMovieData;

/**
 * The list position comes first, followed by the SourceMovieData.
 */
public interface SoundClickListener {
    void onSoundClick(int position, SourceMovieData soundData);
}
