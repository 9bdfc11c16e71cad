/*
 * Plain copy of an AloneLoginData, so its values stay readable after the Realm that produced the
 * record is closed. read copies every field at once, and there are no setters. EMPTY is a shared
 * instance with null fields and time 0, used for "no record".
 */
package com.alritra.alonesdk.internal.data.local;

/**
 * 登录记录在Realm之外的副本
 */
public class AloneLoginDataWrapper {
    /**
     * Shared by all users of EMPTY; calling read on it would change what each of them sees.
     */
    public static final AloneLoginDataWrapper EMPTY = new AloneLoginDataWrapper();

    private String id;
    private String token;
    private String pwd;
    private String phone;
    private String loginType;
    private String pkName;
    private long time;

    /**
     * Must run while the Realm that owns data is still open, since a managed object cannot be read
     * after close.
     */
    public void read(AloneLoginData data) {
        id = data.getId();
        token = data.getToken();
        pwd = data.getPwd();
        phone = data.getPhone();
        loginType = data.getLoginType();
        pkName = data.getPkName();
        time = data.getTime();
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getPwd() {
        return pwd;
    }

    public String getPhone() {
        return phone;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getPkName() {
        return pkName;
    }

    public long getTime() {
        return time;
    }
}
