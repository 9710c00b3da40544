/*
 * Callback given the list position, genre data and the clicked ImageView.
 */
package com.minelin.minelin;

import android.widget.ImageView;

import com.minelin.minelin.models.GenresData;

public interface GenresClickListener {
    void onGenresClick(int position, GenresData genres, ImageView imageView);
}
