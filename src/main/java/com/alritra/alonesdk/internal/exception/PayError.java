package com.alritra.alonesdk.internal.exception;

import android.text.TextUtils;

/**
 * 支付异常
 */

public class PayError extends Exception implements AloneError{

    /**
     * Despite its name, this field holds the message text passed to the constructor.
     */
    private final String mType;

    public PayError(String msg){
        this.mType = msg;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String getMessage() {
        // Adds a "[PayError]:" prefix. Empty or null text gives null.
        return TextUtils.isEmpty(mType) ? super.getMessage() : "[PayError]:" + mType;
    }
}
