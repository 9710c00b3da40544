package com.minelin.minelin;

/**
 * Called when the VIP entry of the settings is chosen.
 */
public interface VipClickListener {
    void onVipClick();
}
