/*
 * Implements BiLogger by putting log files in a "log" folder under the app's files directory. init
 * and refreshApi only write SDKLog lines. The context and server come through Configs, so
 * AloneConfigImpl.init must run first.
 */
package com.alritra.alonesdk.internal.log;

import com.alritra.alonesdk.internal.config.Configs;
import com.alritra.alonesdk.log.BiLogger;
import com.alritra.gamesdk.util.SDKLog;

import java.io.File;

/**
 * 平台日志：日志文件保存在应用 files 目录下的 log 中。
 */
public class LogManager implements BiLogger {

    private LogManager() {
    }

    public static LogManager get() {
        return CREATOR.INS;
    }

    public void init() {
        SDKLog.i("log start");
    }

    /**
     * 服务器变更后调用；日志文件只在本地保存，没有需要重建的请求。
     */
    public void refreshApi() {
        SDKLog.i("log server : " + Configs.pkg().getServer());
    }

    @Override
    public String getLogDir() {
        // Example: a files directory of /data/user/0/pkg/files gives /data/user/0/pkg/files/log.
        // The folder is not created here.
        return Configs.ctx().getFilesDir().getAbsolutePath() + File.separator + "log";
    }

    private static final class CREATOR {
        private static final LogManager INS = new LogManager();
    }
}
