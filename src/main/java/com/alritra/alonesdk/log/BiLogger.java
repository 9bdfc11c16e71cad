package com.alritra.alonesdk.log;

/**
 * 平台日志
 */
public interface BiLogger {
    /**
     * 日志文件所在目录
     */
    String getLogDir();
}
