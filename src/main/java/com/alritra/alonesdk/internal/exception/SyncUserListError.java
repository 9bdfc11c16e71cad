/*
 * Unchecked error for a failed user-list sync; it keeps the server Result and the token info used
 * for the request.
 */
package com.alritra.alonesdk.internal.exception;

import com.alritra.alonesdk.internal.data.info.TokenInfo;
import com.alritra.alonesdk.internal.data.info.UserListInfo;
import com.alritra.alonesdk.internal.data.server.Result;

public class SyncUserListError extends RuntimeException implements AloneError {

    private final Result<UserListInfo> mResult;

    private final TokenInfo mTokenInfo;

    public SyncUserListError(Result<UserListInfo> result, TokenInfo tokenInfo){
        // The fallback text is the same as the login-info sync error's, so only the exception type
        // tells the two apart when the Result is null.
        super("sync login info failed");
        this.mResult = result;
        this.mTokenInfo = tokenInfo;
    }

    public Result<UserListInfo> getResult() {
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
