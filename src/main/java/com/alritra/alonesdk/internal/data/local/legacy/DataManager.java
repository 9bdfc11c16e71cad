/*
 * Sets up two Realm configurations: the default one on alone_login.realm, and one for the shared
 * file older versions used. init must run before any Realm.getDefaultInstance call and before
 * getSharedConfig, which returns null until then.
 */
package com.alritra.alonesdk.internal.data.local.legacy;

import android.content.Context;

import com.alritra.gamesdk.util.SDKLog;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * 本地数据：本包的默认Realm，以及旧版本各包共用的Realm。
 */
public class DataManager {
    private static final String DEFAULT_REALM = "alone_login.realm";
    private static final String SHARED_REALM = "alritra_shared.realm";

    private RealmConfiguration sharedConfig;

    private DataManager() {
    }

    public static DataManager get() {
        return CREATOR.INS;
    }

    public void init(Context context) {
        // After this, every Realm.getDefaultInstance() in the process opens this file.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder(context).name(DEFAULT_REALM).build());
        // Kept in a field rather than as the default, since the default slot already points at
        // this package's own file.
        sharedConfig = new RealmConfiguration.Builder(context).name(SHARED_REALM).build();
        SDKLog.i("realm ready : " + DEFAULT_REALM + ", " + SHARED_REALM);
    }

    public RealmConfiguration getSharedConfig() {
        return sharedConfig;
    }

    /**
     * 每次读写都自行打开和关闭Realm，这里只需记录。
     */
    public void release() {
        SDKLog.i("release DataManager");
    }

    private static final class CREATOR {
        private static final DataManager INS = new DataManager();
    }
}
