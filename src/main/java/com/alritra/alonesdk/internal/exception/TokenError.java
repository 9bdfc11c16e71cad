/*
 * Unchecked error for a failed login-info fetch, keeping the server Result and the token info it
 * was requested with.
 */
package com.alritra.alonesdk.internal.exception;

import com.alritra.alonesdk.internal.data.info.LoginInfo;
import com.alritra.alonesdk.internal.data.info.TokenInfo;
import com.alritra.alonesdk.internal.data.server.Result;

/**
 * 拿登录信息错误
 */

public class TokenError extends RuntimeException implements AloneError {

    private final Result<LoginInfo> mInfoResult;

    private final TokenInfo mTokenInfo;

    /**
     * No superclass message is set here.
     */
    public TokenError(Result<LoginInfo> infoResult, TokenInfo tokenInfo) {
        this.mInfoResult = infoResult;
        this.mTokenInfo = tokenInfo;
    }

    public Result<LoginInfo> getInfoResult() {
        return mInfoResult;
    }

    public TokenInfo getTokenInfo() {
        return mTokenInfo;
    }

    @Override
    public String getMessage() {
        // Gives the Result's info, or null when the Result is null, because the constructor set no
        // superclass message.
        return mInfoResult != null ? mInfoResult.getInfo() : super.getMessage();
    }
}
