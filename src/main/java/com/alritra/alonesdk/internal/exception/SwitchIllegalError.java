/*
 * Unchecked error for a rejected account switch, carrying the target uid and the stored login data
 * found for it, if any.
 */
package com.alritra.alonesdk.internal.exception;

import android.text.TextUtils;

import com.alritra.alonesdk.internal.data.local.AloneLoginDataWrapper;

/**
 * 用户切换错误
 */

public class SwitchIllegalError extends RuntimeException implements AloneError {

    private final String mUid;

    private final AloneLoginDataWrapper mWrapper;

    public SwitchIllegalError(String uid, AloneLoginDataWrapper wrapper) {
        this.mUid = uid;
        this.mWrapper = wrapper;
    }

    public String getUid() {
        return mUid;
    }

    @Override
    public String getMessage() {
        // Three cases. A uid with data means the account exists but is neither bound under the
        // current phone number nor a guest. A uid without data means the user id does not exist.
        // An empty uid gives the null superclass message.
        if(!TextUtils.isEmpty(mUid) && mWrapper != null) {
            return "用户切换失败，不是当前手机号下绑定的其他帐号，也不是游客。";
        }else if(!TextUtils.isEmpty(mUid) && mWrapper == null){
            return "用户id:[" + mUid + "]不存在。";
        }else{
            return super.getMessage();
        }
    }

    /**
     * Returns the wrapper passed in, which may be null.
     */
    public AloneLoginDataWrapper getUserInfo(){
        return mWrapper;
    }
}
