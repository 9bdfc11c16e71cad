/*
 * Hooks for plugins that handle exiting the game and logging out the account.
 */
package com.alritra.gamecenter.android.thirdSDK;

/**
 * 有退出和注销界面的插件
 */
public interface SDKExit {
    void exitGame();

    void logoutAccount();
}
