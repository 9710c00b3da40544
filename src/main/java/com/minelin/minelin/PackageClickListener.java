/*
 * Callback passing a clicked PackageData together with a separate type string.
 */
package com.minelin.minelin;

import com.minelin.minelin.models.PackageData;

public interface PackageClickListener {
    void onPackageClick(PackageData packageData, String type);
}
