/*
 * Push plugin contract: startPush receives a Context to start push with.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.content.Context;

/**
 * 推送插件
 */
public interface SDKPush {
    void startPush(Context context);
}
