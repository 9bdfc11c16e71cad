/*
 * Unchecked error for a failed user-list fetch, keeping the server Result and the token info it
 * was requested with.
 */
package com.alritra.alonesdk.internal.exception;

import com.alritra.alonesdk.internal.data.info.TokenInfo;
import com.alritra.alonesdk.internal.data.info.UserListInfo;
import com.alritra.alonesdk.internal.data.server.Result;

/**
 * 拿登录数据错误
 */

public class TokenUserListError extends RuntimeException implements AloneError {

    private final Result<UserListInfo> mInfoResult;

    private final TokenInfo mTokenInfo;

    /**
     * No superclass message is set here, unlike the user-list sync error's fixed text.
     */
    public TokenUserListError(Result<UserListInfo> infoResult, TokenInfo tokenInfo) {
        this.mInfoResult = infoResult;
        this.mTokenInfo = tokenInfo;
    }

    public Result<UserListInfo> getInfoResult() {
        return mInfoResult;
    }

    public TokenInfo getTokenInfo() {
        return mTokenInfo;
    }

    @Override
    public String getMessage() {
        // Gives the Result's info, or null when the Result is null.
        return mInfoResult != null ? mInfoResult.getInfo() : super.getMessage();
    }
}
