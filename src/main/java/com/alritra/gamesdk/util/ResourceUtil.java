/*
 * Looks up a string resource by its name at run time in the app's own package.
 */
package com.alritra.gamesdk.util;

import android.content.Context;

public class ResourceUtil {
    /**
     * 按名称读取应用包中的字符串资源
     */
    public static String getString(Context context, String name) {
        // An unknown name gives id 0, and getString then throws Resources.NotFoundException.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }
}
