package com.minelin.minelin;

import android.widget.ImageView;

import com.minelin.minelin.models.PersonData;

/**
 * A type string and the clicked ImageView accompany the person.
 */
public interface PersonClickListener {
    void onPersonClick(PersonData personData, String type, ImageView imageView);
}
