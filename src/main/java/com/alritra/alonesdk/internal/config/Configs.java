/*
 * Static access point to configuration. pkg returns the AloneConfigImpl singleton, string reads
 * game identifiers from resources, and device collects hardware, telephony and network
 * identifiers. Every lookup goes through ctx(), the context stored by AloneConfigImpl.init, so
 * nothing here works before that call. Device getters turn null results and caught exceptions into
 * empty strings. getDeviceId picks the first non-empty value of IMEI, Android id and a UUID kept
 * in SharedPreferences.
 */
package com.alritra.alonesdk.internal.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alritra.gamesdk.R;

import java.util.UUID;

/**
 * 配置的统一入口：pkg() 包配置，string() 资源中的游戏信息，device() 设备信息。
 */
public final class Configs {

    private Configs() {
    }

    public static AloneConfigImpl pkg() {
        return AloneConfigImpl.get();
    }

    public static Strings string() {
        return Strings.INS;
    }

    public static Device device() {
        return Device.INS;
    }

    public static Context ctx() {
        return AloneConfigImpl.get().getContext();
    }

    /**
     * Throws if AloneConfigImpl.init has not run yet, since ctx() is then null.
     */
    public static String str(int id) {
        return ctx().getString(id);
    }

    public static final class Strings {
        private static final Strings INS = new Strings();

        public String getCloudId() {
            return str(R.string.ty_cloudId);
        }

        public String getGameId() {
            return str(R.string.ty_gameId);
        }
    }

    /**
     * 读取不到的设备信息返回空字符串。
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static final class Device {
        private static final Device INS = new Device();
        // SharedPreferences file that holds the generated UUID; renaming it would make existing
        // installs generate and report a new id.
        private static final String PREF = "com.alritra.alonesdk.device";

        public String getPackageName() {
            return ctx().getPackageName();
        }

        public String getVersionName() {
            try {
                // Any failure in the package lookup yields an empty string instead of an
                // exception.
                return ctx().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "";
            }
        }

        public String getDeviceName() {
            return Build.MODEL;
        }

        public String getPhoneMaker() {
            return Build.MANUFACTURER;
        }

        /**
         * 运营商
         */
        public String getPhoneType() {
            TelephonyManager tm = telephony();
            // Returns the SIM operator code from TelephonyManager; it is empty when the service is
            // missing or reports null.
            return tm == null ? "" : nonNull(tm.getSimOperator());
        }

        public String getAndroidId() {
            return nonNull(Settings.Secure.getString(ctx().getContentResolver(), Settings.Secure.ANDROID_ID));
        }

        public String getIMEI() {
            try {
                // If the telephony service is absent, telephony() returns null and the call
                // throws; the catch turns that into "", as it does for any other exception.
                return nonNull(telephony().getDeviceId());
            } catch (Exception e) {
                return "";
            }
        }

        public String getIMSI() {
            try {
                return nonNull(telephony().getSubscriberId());
            } catch (Exception e) {
                return "";
            }
        }

        public String getICCID() {
            try {
                return nonNull(telephony().getSimSerialNumber());
            } catch (Exception e) {
                return "";
            }
        }

        public String getMac() {
            try {
                WifiManager wifi = (WifiManager) ctx().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A missing WifiManager or connection info ends in the catch and gives "".
                return nonNull(wifi.getConnectionInfo().getMacAddress());
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * 设备标识：IMEI，其次 ANDROID_ID，都没有时用本机保存的 UUID。
         */
        public String getDeviceId() {
            // Example: with no readable IMEI ("") and an Android id of "abc", the result is "abc".
            // If both are empty, the stored UUID is returned, so the result is non-empty.
            String id = getIMEI();
            if (TextUtils.isEmpty(id)) {
                id = getAndroidId();
            }
            return TextUtils.isEmpty(id) ? getUUID() : id;
        }

        public String getMDeviceId() {
            return getDeviceId();
        }

        /**
         * 首次调用时生成并保存在本机
         */
        public synchronized String getUUID() {
            // Synchronized so two threads that both read an empty value cannot each generate and
            // store a different UUID. apply() updates the in-memory preferences at once, so later
            // reads in this process get the same value.
            SharedPreferences sp = ctx().getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String uuid = sp.getString("uuid", "");
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                sp.edit().putString("uuid", uuid).apply();
            }
            return uuid;
        }

        // Returns null when the device has no such service; callers either check for null or rely
        // on their catch.
        private TelephonyManager telephony() {
            return (TelephonyManager) ctx().getSystemService(Context.TELEPHONY_SERVICE);
        }

        // Turns null platform results into "".
        private static String nonNull(String s) {
            return s == null ? "" : s;
        }
    }
}
