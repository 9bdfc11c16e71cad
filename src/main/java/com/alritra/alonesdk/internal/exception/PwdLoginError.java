/*
 * Checked error for a failed password login. It holds the server token Result, an extra string
 * map, the login type and the user id, each returned unchanged by a getter for the caller that
 * handles the failure.
 */
package com.alritra.alonesdk.internal.exception;

import com.alritra.alonesdk.internal.data.info.TokenInfo;
import com.alritra.alonesdk.internal.data.server.Result;

import java.util.HashMap;

/**
 * 密码登录错误异常
 */

public class PwdLoginError extends Exception implements AloneError {

    private final Result<TokenInfo> mResult;

    private final HashMap<String, String> mExtra;

    private final String mLoginType;

    private final String mUid;

    /**
     * No superclass message is passed, so getMessage depends on the Result alone.
     */
    public PwdLoginError(Result<TokenInfo> result, HashMap<String, String> extra, String loginType, String uid) {
        this.mResult = result;
        this.mExtra = extra;
        this.mLoginType = loginType;
        this.mUid = uid;
    }

    public String getUid() {
        return mUid;
    }

    public HashMap<String, String> getExtra() {
        return mExtra;
    }

    public Result<TokenInfo> getResult() {
        return mResult;
    }

    public String getLoginType() {
        return mLoginType;
    }

    @Override
    public String getMessage() {
        // A null Result gives a null message.
        return mResult != null ? mResult.getInfo() : super.getMessage();
    }
}
