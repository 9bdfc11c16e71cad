/*
 * Unchecked error for a failed social-account bind; it keeps the user id, the identity info and
 * the server Result so handlers can read them back through the getters.
 */
package com.alritra.alonesdk.internal.exception;

import com.alritra.alonesdk.internal.data.server.Result;
import com.alritra.alonesdk.login.IdentityInfo;

public class BindSnsError extends RuntimeException implements AloneError {

    private final String mUid;

    private final IdentityInfo mIdentityInfo;

    private final Result<Void> mResult;

    public BindSnsError(String uid, IdentityInfo identityInfo, Result<Void> result) {
        // With no Result the superclass message becomes "" rather than null.
        super(result != null ? result.getInfo() : "");
        this.mUid = uid;
        this.mIdentityInfo = identityInfo;
        this.mResult = result;
    }

    public String getUid() {
        return mUid;
    }

    public IdentityInfo getIdentityInfo() {
        return mIdentityInfo;
    }

    public Result<Void> getResult() {
        return mResult;
    }

    @Override
    public String getMessage() {
        // Re-reads the Result's info on each call; when the Result is null it falls back to the ""
        // passed to super.
        return mResult != null ? mResult.getInfo() : super.getMessage();
    }
}
