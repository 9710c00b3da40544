/*
 * Two callbacks: one gets the clicked episode, a logo and the full episode list; the other gets a
 * sound string.
 */
package com.minelin.minelin;

import com.minelin.minelin.models.EpisodeData;

import java.util.ArrayList;

public interface EpisodeClickListener {
    void onClickEpisode(EpisodeData episode, String logo, ArrayList<EpisodeData> episodes);
    void onClickSound(String sound);
}
