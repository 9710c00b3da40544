/*
 * Callback invoked with the RedeemData of the clicked redeem entry.
 */
package com.minelin.minelin;

import com.minelin.minelin.models.RedeemData;

public interface RedeemClickListener {
    void onRedeemClick(RedeemData redeemData);
}
