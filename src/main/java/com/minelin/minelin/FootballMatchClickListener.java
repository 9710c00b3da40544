/*
 * Callback invoked with the FootballMatchData of a clicked football match.
 */
package com.minelin.minelin;

import com.minelin.minelin.models.FootballMatchData;

public interface FootballMatchClickListener {
    void onFootballMatchClick(FootballMatchData match);
}
