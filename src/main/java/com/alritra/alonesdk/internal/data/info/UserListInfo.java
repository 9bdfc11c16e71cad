/*
 * Reply body of checkIdentity and getUserList, wrapping the accounts the server returns.
 */
package com.alritra.alonesdk.internal.data.info;

import java.util.List;

/**
 * 同一设备或手机号下的用户列表
 */
public class UserListInfo {
    public List<LoginInfo> users;

    @Override
    public String toString() {
        return "UserListInfo{users=" + users + "}";
    }
}
