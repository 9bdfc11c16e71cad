/*
 * Checked share error; getType returns the raw message, and a null or empty message gives a null
 * getMessage.
 */
package com.alritra.alonesdk.internal.exception;

import android.text.TextUtils;

/**
 * 分享异常
 */

public class ShareError extends Exception implements AloneError {

    private final String mMsg;

    public ShareError(String msg) {
        this.mMsg = msg;
    }

    public String getType() {
        return mMsg;
    }

    @Override
    public String getMessage() {
        return TextUtils.isEmpty(mMsg) ? super.getMessage() : mMsg;
    }
}
