/*
 * Thin wrapper over android.util.Log: every method writes under the fixed tag "AloneSdk" and
 * checks AloneSdk.isLogEnable() on each call, so logging follows the switch at run time.
 */
package com.alritra.gamesdk.util;

import android.util.Log;

import com.alritra.alonesdk.AloneSdk;

/**
 * sdk日志，AloneSdk.logEnable(true) 后输出。
 */
public class SDKLog {
    private static final String TAG = "AloneSdk";

    public static void d(String msg) {
        // String.valueOf turns a null message into the text "null".
        if (AloneSdk.isLogEnable()) Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        if (AloneSdk.isLogEnable()) Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        // The caller's tag becomes part of the text, e.g. i("Pay", "ok") logs "Pay ok" under the
        // AloneSdk tag.
        if (AloneSdk.isLogEnable()) Log.i(TAG, tag + " " + msg);
    }

    public static void w(String msg) {
        if (AloneSdk.isLogEnable()) Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        if (AloneSdk.isLogEnable()) Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (AloneSdk.isLogEnable()) Log.e(TAG, tag + " " + msg);
    }

    public static void e(String msg, Throwable e) {
        if (AloneSdk.isLogEnable()) Log.e(TAG, String.valueOf(msg), e);
    }
}
