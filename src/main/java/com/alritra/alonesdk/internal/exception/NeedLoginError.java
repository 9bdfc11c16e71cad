/*
 * Unchecked error raised when an action needs a logged-in user.
 */
package com.alritra.alonesdk.internal.exception;

import android.text.TextUtils;

/**
 * 用户未登录异常
 */

public class NeedLoginError extends RuntimeException implements AloneError {

    private final String mAction;

    public NeedLoginError(String action) {
        this.mAction = action;
    }

    @Override
    public String getMessage() {
        // The action is followed by a Chinese phrase meaning "must be done after login", e.g.
        // "pay" gives "pay需要登录后进行"; an empty action gives null.
        return TextUtils.isEmpty(mAction) ? super.getMessage() : mAction + "需要登录后进行";
    }

    public String getAction() {
        return mAction;
    }
}
