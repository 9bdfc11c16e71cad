/*
 * Checked exception that carries a caller-supplied message; getMessage returns that message, or
 * the superclass message (null, since the constructor passes nothing up) when it is null or empty.
 */
package com.alritra.alonesdk.internal.exception;

import android.text.TextUtils;

public class AloneIllegalError extends Exception implements AloneError {

    private final String mMsg;

    public AloneIllegalError(String msg) {
        this.mMsg = msg;
    }

    @Override
    public String getMessage() {
        return TextUtils.isEmpty(mMsg) ? super.getMessage() : mMsg;
    }
}
