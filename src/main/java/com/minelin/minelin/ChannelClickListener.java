/*
 * Callback invoked with the selected channel data, passed as an array.
 */
package com.minelin.minelin;

import com.minelin.minelin.models.ChannelData;

public interface ChannelClickListener {
    void onChannelClick(ChannelData[] channel);
}
