package com.alritra.alonesdk.internal.exception;

import android.text.TextUtils;

/**
 * 分享异常
 */

public class ShareError extends Exception implements AloneError {

    private final String mType;

    /**
     * The text is stored in mType and returned as the message.
     */
    public ShareError(String msg) {
        this.mType = msg;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String getMessage() {
        return TextUtils.isEmpty(mType) ? super.getMessage() : mType;
    }
}
