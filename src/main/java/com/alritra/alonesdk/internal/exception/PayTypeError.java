/*
 * Checked error for an unknown pay type; a non-empty type goes into a Chinese "pay type does not
 * exist" sentence, and a null or empty type gives null.
 */
package com.alritra.alonesdk.internal.exception;

import android.text.TextUtils;

/**
 * 支付方式错误
 */

public class PayTypeError extends Exception implements AloneError{

    private final String mType;

    public PayTypeError(String type){
        this.mType = type;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String getMessage() {
        return TextUtils.isEmpty(mType) ? super.getMessage() : "支付方式不存在[" + mType + "]";
    }
}
