/*
 * Reads and sets the app id and log switch, exposes the client id, and switches the server
 * address.
 */
package com.alritra.alonesdk;

/**
 * 单机sdk的配置信息
 */
public interface AloneConfig {
    void setAppId(String appId);

    String getAppId();

    void setLogEnable(boolean enable);

    boolean isLogEnable();

    String getClientId();

    String getServer();

    /**
     * 切换服务器地址
     */
    void updateServer(String server);
}
