/*
 * Holds the process-wide SDK configuration: the application context, plus an app id, server and
 * log flag the game can set at runtime. The app id and server getters fall back to string
 * resources read through Configs.str while no non-empty value is set. Those fallbacks and
 * getPackageName use the stored context, so init must run before them. Changing the server also
 * makes ApiUtil refresh.
 */
package com.alritra.alonesdk.internal.config;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alritra.alonesdk.AloneConfig;
import com.alritra.alonesdk.internal.data.server.ApiUtil;
import com.alritra.gamesdk.R;

/**
 * 单机sdk的配置：游戏设置的值优先，否则取资源中的值。
 */
public class AloneConfigImpl implements AloneConfig {
    /**
     * Application context set by init; it stays null until then, so the resource fallbacks and
     * getPackageName throw if called first.
     */
    private Context mContext;
    private String mAppId;
    private String mServer;
    private boolean mLogEnable;

    private AloneConfigImpl() {
    }

    public static AloneConfigImpl get() {
        return CREATOR.INS;
    }

    public void init(Application app) {
        mContext = app.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    public String getPackageName() {
        return mContext.getPackageName();
    }

    @Override
    public void setAppId(String appId) {
        mAppId = appId;
    }

    @Override
    public String getAppId() {
        // An empty string counts as unset, so setAppId("") or setAppId(null) brings back the
        // resource value.
        return TextUtils.isEmpty(mAppId) ? Configs.str(R.string.ty_appId) : mAppId;
    }

    @Override
    public void setLogEnable(boolean enable) {
        mLogEnable = enable;
    }

    @Override
    public boolean isLogEnable() {
        return mLogEnable;
    }

    @Override
    public String getClientId() {
        return Configs.str(R.string.ty_clientId);
    }

    @Override
    public String getServer() {
        return TextUtils.isEmpty(mServer) ? Configs.str(R.string.ty_server_url) : mServer;
    }

    @Override
    public void updateServer(String server) {
        mServer = server;
        // ApiUtil.refresh runs after the field is written, so it already sees the new value; a
        // null or empty server sends getServer back to the resource URL.
        ApiUtil.refresh();
    }

    /**
     * Holder class: INS is built on the first call to get(), and class initialization makes that
     * happen exactly once.
     */
    private static final class CREATOR {
        private static final AloneConfigImpl INS = new AloneConfigImpl();
    }
}
