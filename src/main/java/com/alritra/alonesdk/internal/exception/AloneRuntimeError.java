/*
 * Unchecked twin of the checked message exception: msg is never passed to super, so getMessage
 * returns null whenever msg is null or empty.
 */
package com.alritra.alonesdk.internal.exception;

import android.text.TextUtils;

/**
 * 运行时异常
 */

public class AloneRuntimeError extends RuntimeException implements AloneError {

    private final String mMsg;

    public AloneRuntimeError(String msg) {
        this.mMsg = msg;
    }

    @Override
    public String getMessage() {
        return TextUtils.isEmpty(mMsg) ? super.getMessage() : mMsg;
    }
}
