/*
 * Checked error for an unknown share type; a non-empty type goes into a Chinese "no such share
 * type" sentence, and otherwise the message is null.
 */
package com.alritra.alonesdk.internal.exception;

import android.text.TextUtils;

/**
 * 分享方式异常
 */

public class ShareTypeError extends Exception implements AloneError {

    private final String mType;

    public ShareTypeError(String type) {
        this.mType = type;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String getMessage() {
        return TextUtils.isEmpty(mType) ? super.getMessage() : "没有这种分享方式[" + mType + "]";
    }
}
