/*
 * Detached copy of a LocalLoginData for the shared Realm. read must copy the fields while that
 * Realm is open, and afterwards the copy outlives it. EMPTY stands for no record.
 */
package com.alritra.alonesdk.internal.data.local.legacy;

/**
 * 旧版本登录记录在Realm之外的副本
 */
public class SharedLoginDataWrapper {
    /**
     * Shared empty instance; its fields stay null unless read is called on it.
     */
    public static final SharedLoginDataWrapper EMPTY = new SharedLoginDataWrapper();

    private String userId;
    private String token;
    private String phone;
    private String pkName;
    private long time;

    public void read(LocalLoginData data) {
        userId = data.getUserId();
        token = data.getToken();
        phone = data.getPhone();
        pkName = data.getPkName();
        time = data.getTime();
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getPhone() {
        return phone;
    }

    public String getPkName() {
        return pkName;
    }
}
