/*
 * Callback invoked with the CategoryMenuData of a clicked submenu entry.
 */
package com.minelin.minelin;

import com.minelin.minelin.models.CategoryMenuData;

public interface SubmenuItemClickListener {
    void onSubmenuClick(CategoryMenuData categoryMenuData);
}
