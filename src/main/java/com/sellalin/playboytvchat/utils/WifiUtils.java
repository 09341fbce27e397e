/*
 * Reports whether Wi-Fi is enabled with a current link faster than 2 Mbps; ImageCompressor uses it
 * to choose how hard to shrink photos.
 */
package com.sellalin.playboytvchat.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtils {

    /**
     * Check if device is on fast WIFI connection ( LinkSpeed > 2 )
     */
    public static boolean isWifiConnectionFast(Context context) {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A disabled Wi-Fi radio returns false without querying the connection.
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // get current link speed
                int linkSpeed = wifiInfo.getLinkSpeed();
                if (linkSpeed > 2) {
                    return true;
                }
            }
        }
        return false;
    }
}
