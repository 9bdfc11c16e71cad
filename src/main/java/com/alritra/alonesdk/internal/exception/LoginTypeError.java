/*
 * Checked error for an unknown login type; getMessage puts the type into a Chinese "login type
 * does not exist" sentence.
 */
package com.alritra.alonesdk.internal.exception;

/**
 * 登录方式错误
 */

public class LoginTypeError extends Exception implements AloneError{

    private final String mType;

    public LoginTypeError(String type){
        this.mType = type;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String getMessage() {
        // Only null falls back to super; an empty string still gives the bracketed sentence with
        // empty brackets.
        if(mType != null){
            return "登录方式["+ mType + "]不存在。";
        }else{
            return super.getMessage();
        }
    }
}
