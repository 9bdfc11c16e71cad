/*
 * Stand-in for the WeChat app (host). Placeholder: plays no request yet.
 */
package com.alritra.host;

import android.content.Intent;

public class WeChatApp {
    public static String appId() {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(com.alritra.gamesdk.R.string.WXAPPID);
    }

    public static boolean answer(Intent intent) {
        return false;
    }
}
