/*
 * Exposes two lazily produced device values. The user agent value starts from the JVM http.agent
 * property marked as deferred, with a cache key, and its load step asks DeviceInfo for the real
 * agent 500 ms later through the scheduler and hands it to the callback. The vending value checks
 * which activities open a market details link and yields the version of com.android.vending when
 * that package is among them, or -1 otherwise.
 */
package com.appbrain.cache;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Iterator;
import java.util.List;

/**
 * Provides access to cached information about the device.
 */
public final class AppInfo {

    private static final LazyValues.CachedAsyncValue userAgent = new LazyValues.CachedAsyncValue(
            System.getProperty("http.agent") + " (deferred init)",
            "cached_user_agent") {
        @Override
        protected final void load(final Callback r) {
            Scheduler.runDelayed(new Runnable() {
                public void run() {
                    r.onResult(DeviceInfo.getInstance().getUserAgent(AppContext.get()));
                }
            }, 500);
        }
    };

    private static final LazyValues.ComputedValue vendingInstalled = new LazyValues.ComputedValue() {
        @Override
        protected final Object compute() {
            // Checks whether the Play Store handles market links.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.google.android.gm"));
            List candidates = AppContext.get().getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            for (Iterator it = candidates.iterator(); it.hasNext();) {
                ResolveInfo resolveInfo = (ResolveInfo) it.next();
                // A handler without activityInfo leaves pkgName null, which the equals call on the
                // constant string tolerates.
                String pkgName = null;
                if (resolveInfo.activityInfo != null) {
                    pkgName = resolveInfo.activityInfo.packageName;
                }
                if ("com.android.vending".equals(pkgName)) {
                    return Packages.getVersion("com.android.vending");
                }
            }
            // -1 means no handler of the market link belongs to com.android.vending, including
            // when the query finds no activities at all.
            return -1;
        }
    };

    public static LazyValues.Value getUserAgent() {
        return userAgent;
    }

    public static LazyValues.Value getVendingInstalled() {
        return vendingInstalled;
    }
}
