/*
 * Reply to resetPassword with the account id and mobile number the server reports.
 */
package com.alritra.alonesdk.internal.data.info;

/**
 * 重置密码结果
 */
public class ResetPwdInfo {
    public String userId;
    public String mobile;
}
