/*
 * Callback passing the clicked SeasonData together with a logo string.
 */
package com.minelin.minelin;

import com.minelin.minelin.models.SeasonData;

public interface SeasonClickListener {
    void onClickSeason(SeasonData seasonData, String logo);
}
