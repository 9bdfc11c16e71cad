/*
 * Contract for third-party SDK plugins, with hooks for application attach and create, activity
 * create and configuration changes. The other interfaces in this package add further hooks.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * 第三方sdk插件：由 ThirdSDKManager 按 allSdks 创建，并在各生命周期中调用。
 */
public interface SDK {
    void onActivityCreate(Activity activity);

    void onApplicationCreate(Application app);

    void onAttachBaseContext(Context base, Application app);

    void onConfigurationChanged(Configuration newConfig);
}
