/*
 * Plain holder for a logged-in user, decoded from server JSON. Every field is a String, including
 * counts, flags and timeouts, so callers parse numbers themselves.
 */
package com.alritra.alonesdk.internal.data.info;

/**
 * 用户登录信息，由服务器按 token 返回。
 */
public class LoginInfo {
    public String userId;
    public String userName;
    public String userEmail;
    public String userPwd;
    public String mobile;
    public String authorCode;
    public String token;
    public String isCreate;
    public String changePwdCount;
    public String connectTimeOut;
    public String heartBeat;
    /** 头像地址 */
    public String purl;
    public String sex;
    /** 登录方式，本地记录用 */
    public String loginType;

    @Override
    public String toString() {
        // Only a few fields are printed; the token, password and auth code stay out of the text.
        return "LoginInfo{userId='" + userId + "', userName='" + userName + "', mobile='" + mobile + "', purl='" + purl + "'}";
    }
}
