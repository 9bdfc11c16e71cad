/*
 * Checked login error whose message gets a "[LoginError]:" prefix; for example msg "timeout" gives
 * "[LoginError]:timeout", and a null or empty msg gives null.
 */
package com.alritra.alonesdk.internal.exception;

import android.text.TextUtils;

/**
 * 登录异常
 */

public class LoginError extends Exception implements AloneError {

    private final String mMsg;

    public LoginError(String msg) {
        this.mMsg = msg;
    }

    @Override
    public String getMessage() {
        return TextUtils.isEmpty(mMsg) ? super.getMessage() : "[LoginError]:" + mMsg;
    }
}
