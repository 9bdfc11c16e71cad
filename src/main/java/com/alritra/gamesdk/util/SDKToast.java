/*
 * Shows a short toast from any thread by posting it to the main looper, using the context from
 * Configs.ctx().
 */
package com.alritra.gamesdk.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alritra.alonesdk.internal.config.Configs;

/**
 * 在主线程弹出提示
 */
public class SDKToast {
    public static void Toast(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Configs.ctx(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
