/*
 * Callback receiving the nested Match.Data entry of a MuayMatchResponse on click.
 */
package com.minelin.minelin;

import com.minelin.minelin.models.api.MuayMatchResponse;

public interface MuayMatchClickListener {
    void onMuayMatchClick(MuayMatchResponse.Match.Data match);
}
