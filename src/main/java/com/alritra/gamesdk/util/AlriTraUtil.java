/*
 * Turns any string into single-line Base64 of its UTF-8 bytes, e.g. "ab" gives "YWI=".
 */
package com.alritra.gamesdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class AlriTraUtil {
    /**
     * 请求校验串的编码：UTF-8 字节的 Base64（无换行）。
     */
    public static String encode(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
