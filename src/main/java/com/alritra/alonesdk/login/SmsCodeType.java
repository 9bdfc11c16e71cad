/*
 * Purposes for an SMS code; the lowercased constant name is what the server receives.
 */
package com.alritra.alonesdk.login;

/**
 * 短信验证码的用途
 */
public enum SmsCodeType {
    REGIST, PWD_RESET, LOGIN, BIND
}
