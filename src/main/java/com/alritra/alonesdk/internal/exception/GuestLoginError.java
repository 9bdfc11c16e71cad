/*
 * Unchecked error for a failed guest login that wraps the server Result.
 */
package com.alritra.alonesdk.internal.exception;

import com.alritra.alonesdk.internal.data.info.TokenInfo;
import com.alritra.alonesdk.internal.data.server.Result;

/**
 * 游客登录失败异常
 */

public class GuestLoginError extends RuntimeException implements AloneError {

    private final Result<TokenInfo> mResult;

    public GuestLoginError(Result<TokenInfo> result) {
        this.mResult = result;
    }

    public Result<TokenInfo> getResult() {
        return mResult;
    }

    @Override
    public String getMessage() {
        // The constructor sets no superclass message, so a null Result gives a null message.
        return mResult != null ? mResult.getInfo() : super.getMessage();
    }
}
