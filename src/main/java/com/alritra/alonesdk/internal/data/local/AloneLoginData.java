/*
 * Realm model of one saved login, kept in the default Realm that DataManager.init configures.
 * Realm generates a proxy for RealmObject subclasses, so the fields stay private and are reached
 * only through these accessors. The id field is the primary key, so no two stored records share an
 * id.
 */
package com.alritra.alonesdk.internal.data.local;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * 本地保存的登录记录
 */
public class AloneLoginData extends RealmObject {
    /**
     * The key field's name and type are part of the stored schema; changing them breaks an
     * existing file unless a Realm migration is provided.
     */
    @PrimaryKey
    private String id;
    private String token;
    private String pwd;
    private String phone;
    private String loginType;
    private String pkName;
    private long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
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
