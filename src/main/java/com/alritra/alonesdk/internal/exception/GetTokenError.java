/*
 * Unchecked error for a failed token fetch, built from a thrown error or from a server Result.
 */
package com.alritra.alonesdk.internal.exception;

import com.alritra.alonesdk.internal.data.info.TokenInfo;
import com.alritra.alonesdk.internal.data.server.Result;
import com.alritra.alonesdk.login.IdentityInfo;

/**
 * 拿 token 错误
 */

public class GetTokenError extends RuntimeException implements AloneError {

    private final IdentityInfo mIdentityInfo;

    private final Result<TokenInfo> mTokenInfo;

    /**
     * The error must be non-null, because its message is read while building the superclass
     * message; the cause is kept and the token Result is null.
     */
    public GetTokenError(IdentityInfo identityInfo, Throwable error){
        super("Get token failed : " + error.getMessage(), error);
        this.mIdentityInfo = identityInfo;
        this.mTokenInfo = null;
    }

    /**
     * With a null Result the superclass message is "".
     */
    public GetTokenError(Result<TokenInfo> tokenInfo, IdentityInfo identityInfo) {
        super(tokenInfo != null ? tokenInfo.getInfo() : "");
        this.mTokenInfo = tokenInfo;
        this.mIdentityInfo = identityInfo;
    }

    public IdentityInfo getIdentityInfo() {
        return mIdentityInfo;
    }

    public Result<TokenInfo> getTokenInfo() {
        return mTokenInfo;
    }

    @Override
    public String getMessage() {
        // The Result's info wins when present; the throwable constructor always reaches the "Get
        // token failed : " text instead.
        return mTokenInfo != null ? mTokenInfo.getInfo() : super.getMessage();
    }
}
