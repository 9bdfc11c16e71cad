/*
 * Encodes a Bitmap as PNG bytes, optionally recycling it afterwards.
 */
package com.alritra.gamesdk.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXUtil {
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            // Recycling comes only after compress has read the pixels; with needRecycle true the
            // caller must not use bmp again.
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
