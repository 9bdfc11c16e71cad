/*
 * Holds the current user in memory as one volatile reference, shared across threads without locks.
 * set and clear replace the whole LoginInfo. getUid, getAuthCode and getToken read the field once
 * into a local, so a concurrent clear cannot null it between their check and return.
 */
package com.alritra.alonesdk.internal.login;

import android.text.TextUtils;

import com.alritra.alonesdk.internal.data.info.LoginInfo;

/**
 * 内存中的当前登录用户
 */
public class AloneLoginStatus {
    private volatile LoginInfo mLoginInfo;

    private AloneLoginStatus() {
    }

    public static AloneLoginStatus get() {
        return CREATOR.INS;
    }

    public void set(LoginInfo loginInfo) {
        mLoginInfo = loginInfo;
    }

    public void clear() {
        mLoginInfo = null;
    }

    public LoginInfo getLoginInfo() {
        return mLoginInfo;
    }

    public boolean isLogin() {
        // A user stored with an empty token counts as logged out even after set.
        return mLoginInfo != null && !TextUtils.isEmpty(mLoginInfo.token);
    }

    /**
     * 未登录时为 "0"
     */
    public String getUid() {
        LoginInfo info = mLoginInfo;
        return info == null || TextUtils.isEmpty(info.userId) ? "0" : info.userId;
    }

    public String getAuthCode() {
        LoginInfo info = mLoginInfo;
        // Returns "" instead of null, so callers can use the value directly.
        return info == null || info.authorCode == null ? "" : info.authorCode;
    }

    public String getToken() {
        LoginInfo info = mLoginInfo;
        return info == null || info.token == null ? "" : info.token;
    }

    private static final class CREATOR {
        private static final AloneLoginStatus INS = new AloneLoginStatus();
    }
}
