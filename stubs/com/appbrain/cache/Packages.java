// Stands in for the ad SDK's Packages helper (not served by any registry).
package com.appbrain.cache;

import android.content.pm.PackageManager;

public final class Packages {
    private Packages() {
    }

    /** The installed versionCode of the package, or -1 when it is not installed. */
    public static int getVersion(String packageName) {
        try {
            return AppContext.get().getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
