/*
 * Callbacks for a TV entry's focus change, its click with a position, and category selection given
 * as a string.
 */
package com.minelin.minelin;

import android.view.View;

import com.minelin.minelin.models.ListTvData;

public interface PlayerCategoryTvClickListener {
    void onFocusTv(View view, boolean isFocus);
    void onClickTv(ListTvData tvData, int position);
    void onSelectCategory(String category);
}
