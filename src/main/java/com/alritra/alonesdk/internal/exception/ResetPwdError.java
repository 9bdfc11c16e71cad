/*
 * Unchecked error for a failed password reset that wraps the server Result; getMessage returns
 * that Result's info, or null when the Result is null, because no superclass message is set.
 */
package com.alritra.alonesdk.internal.exception;

import com.alritra.alonesdk.internal.data.info.ResetPwdInfo;
import com.alritra.alonesdk.internal.data.server.Result;

/**
 * 重置密码错误
 */

public class ResetPwdError extends RuntimeException implements AloneError {

    private final Result<ResetPwdInfo> mResult;

    public ResetPwdError(Result<ResetPwdInfo> result) {
        this.mResult = result;
    }

    public Result<ResetPwdInfo> getResult() {
        return mResult;
    }

    @Override
    public String getMessage() {
        return mResult != null ? mResult.getInfo() : super.getMessage();
    }
}
