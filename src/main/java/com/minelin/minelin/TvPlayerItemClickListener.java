/*
 * Callback receiving the clicked TvData and its integer position in the list.
 */
package com.minelin.minelin;

import com.minelin.minelin.models.TvData;

public interface TvPlayerItemClickListener {
    void onTvPlayerClick(TvData tvData, int position);
}
