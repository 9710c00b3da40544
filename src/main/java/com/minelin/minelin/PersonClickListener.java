package com.minelin.minelin;

import android.widget.ImageView;

import com.minelin.minelin.models.PersonData;

/**
 * The list position, as a string, and the clicked ImageView accompany the person.
 */
public interface PersonClickListener {
    void onPersonClick(PersonData personData, String position, ImageView imageView);
}
