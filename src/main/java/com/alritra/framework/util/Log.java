/*
 * Wrapper over android.util.Log.
 */
package com.alritra.framework.util;

import com.alritra.alonesdk.AloneSdk;

/**
 * 框架日志，与sdk日志同一开关。
 */
public class Log {
    public static void d(String tag, String msg) {
        // Debug lines depend on AloneSdk.isLogEnable; String.valueOf turns a null message into
        // "null".
        if (AloneSdk.isLogEnable()) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        // Errors are logged whether or not the log switch is on.
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
