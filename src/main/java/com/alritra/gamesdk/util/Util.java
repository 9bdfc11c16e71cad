/*
 * Classifies the device's active network through ConnectivityManager into a single int used for
 * logging.
 */
package com.alritra.gamesdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {
    /**
     * 日志用的网络类型：0 无网络，1 wifi，2 移动网络，3 其他
     */
    public static int getNetworkType4BiLog(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no network.
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected still counts as 0.
        if (ni == null || !ni.isConnected()) {
            return 0;
        }
        switch (ni.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            // e.g. an ethernet connection returns 3.
            default:
                return 3;
        }
    }
}
