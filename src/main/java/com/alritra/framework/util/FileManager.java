/*
 * Singleton helper for app storage paths; it reads the context through Configs.
 */
package com.alritra.framework.util;

import com.alritra.alonesdk.internal.config.Configs;

import java.io.File;

public class FileManager {
    private static final FileManager INS = new FileManager();

    public static FileManager getInstance() {
        return INS;
    }

    /**
     * 应用可写目录：external 为 true 时优先外部存储的应用目录，没有时用内部 files 目录。
     */
    public String getWritablePath(boolean external) {
        // getExternalFilesDir returns null when shared storage is unavailable, so external=true
        // then falls back to the internal files directory.
        File dir = external ? Configs.ctx().getExternalFilesDir(null) : null;
        if (dir == null) {
            dir = Configs.ctx().getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public boolean createDir(String path) {
        // mkdirs returns false when the directory already exists, so false does not always mean
        // failure.
        return new File(path).mkdirs();
    }
}
