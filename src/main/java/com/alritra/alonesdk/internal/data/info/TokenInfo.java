/*
 * Token reply from the token requests. auto starts as true on each new instance and stays so
 * unless it is overwritten.
 */
package com.alritra.alonesdk.internal.data.info;

/**
 * 登录凭证。type 和 auto 由 SdkInvoker 按身份填写。
 */
public class TokenInfo {
    public String token;
    public String userId;
    public String isCreate;
    public String type;
    public boolean auto = true;

    @Override
    public String toString() {
        return "TokenInfo{userId='" + userId + "', type='" + type + "', auto=" + auto + "}";
    }
}
