/*
 * Realm model of the login record older versions wrote to the shared Realm, keyed by userId. Its
 * class and field names form that file's schema. Renaming either would make the model stop
 * matching records already on the device.
 */
package com.alritra.alonesdk.internal.data.local.legacy;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * 旧版本在共享Realm中保存的登录记录
 */
public class LocalLoginData extends RealmObject {
    @PrimaryKey
    private String userId;
    private String token;
    private String phone;
    private String pkName;
    private long time;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPkName() {
        return pkName;
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
