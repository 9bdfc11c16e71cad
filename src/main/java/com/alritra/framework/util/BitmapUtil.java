/*
 * Writes a Bitmap to a file as JPEG.
 */
package com.alritra.framework.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
    /**
     * 以JPEG保存图片，覆盖已有文件
     */
    public static void savePic(Bitmap bm, String path) throws IOException {
        // try-with-resources closes the stream even when compress fails or throws.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality is 90 of 100; a false return becomes an IOException, so a failed write is
            // not taken as success.
            if (!bm.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("compress failed : " + path);
            }
        }
    }
}
