/*
 * Extra Activity hooks for new intents and for start, stop and restart.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.content.Intent;

/**
 * 需要更多Activity生命周期的插件
 */
public interface SDKLifeMore {
    void onNewIntent(Intent intent);

    void onStart();

    void onStop();

    void onRestart();
}
