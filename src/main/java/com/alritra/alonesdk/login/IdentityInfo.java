/*
 * Describes who is logging in. AloneLoginReqManager joins snsType and indentity as
 * "snsType:indentity". It reads codes and passwords from extras and third-party tokens from ids.
 * Either map may be null.
 */
package com.alritra.alonesdk.login;

import java.util.HashMap;

/**
 * 用户身份：登录方式、身份标识和登录所需的附加参数。
 */
public class IdentityInfo {
    /** 登录方式，如 tyGuest、mobile_sms、mobile_pwd、wechat */
    public String type;
    /** 身份标识：手机号、设备号或第三方openId */
    public String indentity;
    /** 身份所属的账号体系，如 mobile、wx */
    public String snsType;
    /** 登录参数，见 LoginUtil */
    public HashMap<String, String> extras;
    /** 第三方的凭证，如 snsToken */
    public HashMap<String, String> ids;

    @Override
    public String toString() {
        return "IdentityInfo{type='" + type + "', indentity='" + indentity + "', snsType='" + snsType + "'}";
    }
}
