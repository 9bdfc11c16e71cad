/*
 * Checked pay error whose message gets a "[PayError]:" prefix; getType returns the raw message,
 * and a null or empty message gives null.
 */
package com.alritra.alonesdk.internal.exception;

import android.text.TextUtils;

/**
 * 支付异常
 */

public class PayError extends Exception implements AloneError{

    private final String mMsg;

    public PayError(String msg){
        this.mMsg = msg;
    }

    public String getType() {
        return mMsg;
    }

    @Override
    public String getMessage() {
        return TextUtils.isEmpty(mMsg) ? super.getMessage() : "[PayError]:" + mMsg;
    }
}
