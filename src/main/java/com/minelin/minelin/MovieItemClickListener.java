/*
 * Callbacks for a movie's click, which also passes its ImageView, and for a long click.
 */
package com.minelin.minelin;

import android.widget.ImageView;

import com.minelin.minelin.models.MovieData;

public interface MovieItemClickListener {
    void onMovieClick(MovieData movie, ImageView imageView);
    void onMovieLongClick(MovieData movie);
}
