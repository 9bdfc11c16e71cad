/*
 * Unchecked error for a failed login-info sync; it keeps the server Result and the token info used
 * for the request.
 */
package com.alritra.alonesdk.internal.exception;

import com.alritra.alonesdk.internal.data.info.LoginInfo;
import com.alritra.alonesdk.internal.data.info.TokenInfo;
import com.alritra.alonesdk.internal.data.server.Result;

public class SyncLoginInfoError extends RuntimeException implements AloneError {

    private final Result<LoginInfo> mResult;

    private final TokenInfo mTokenInfo;

    public SyncLoginInfoError(Result<LoginInfo> result, TokenInfo tokenInfo){
        // A fixed fallback text, used by getMessage only when the Result is null.
        super("sync login info failed");
        this.mResult = result;
        this.mTokenInfo = tokenInfo;
    }

    public Result<LoginInfo> getResult() {
        return mResult;
    }

    public TokenInfo getTokenInfo() {
        return mTokenInfo;
    }

    @Override
    public String getMessage() {
        // A non-null Result's info replaces the fixed text.
        return mResult != null ? mResult.getInfo() : super.getMessage();
    }
}
