/*
 * Hook for plugins that release resources when an Activity is destroyed.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;

/**
 * Activity销毁时需要释放的插件
 */
public interface SDKDestroy {
    void onActivityDestroy(Activity activity);
}
