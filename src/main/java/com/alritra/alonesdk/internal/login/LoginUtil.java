/*
 * Builds and reads the string-keyed extras maps that carry login parameters. The gen methods put a
 * mobile number plus a password or SMS code, or only the auto flag, and getExtraAuto reads that
 * flag back.
 */
package com.alritra.alonesdk.internal.login;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.HashMap;

public class LoginUtil {
    public static final String KEY_AUTO = "auto";
    public static final String KEY_MOBILE = "mobile";
    public static final String KEY_SMS = "sms";
    public static final String KEY_PWD = "pwd";
    public static final String KEY_SNS_TOKEN = "snsToken";
    public static final String SNS_TYPE_MOBILE = "mobile";
    public static final String LOGIN_TYPE_PWD = "mobile_pwd";
    public static final String LOGIN_TYPE_SMS = "mobile_sms";


    /**
     * Returns true when the map is null, empty, or has no non-empty "auto" value. Otherwise
     * Boolean.valueOf is true only for "true" in any case, so "yes" or "1" gives false.
     */
    public static boolean getExtraAuto(HashMap<String, String> extra) {
        boolean auto = true;
        if (extra != null && extra.size() > 0) {
            String value = extra.get(KEY_AUTO);
            if (!TextUtils.isEmpty(value)) {
                auto = Boolean.valueOf(value);
            }
        }
        return auto;
    }

    @NonNull
    public static HashMap<String, String> genPwdExtra(String mobile, String pwd, boolean auto) {
        HashMap<String, String> extra = new HashMap<>();
        extra.put(KEY_MOBILE, mobile);
        extra.put(KEY_PWD, pwd);
        // The flag is stored as "true" or "false" text so that getExtraAuto can parse it back.
        extra.put(KEY_AUTO, String.valueOf(auto));
        return extra;
    }

    @NonNull
    public static HashMap<String, String> genSmsExtra(String mobile, String smsCode, boolean auto) {
        HashMap<String, String> extras = new HashMap<>();
        extras.put(KEY_MOBILE, mobile);
        extras.put(KEY_SMS, smsCode);
        extras.put(KEY_AUTO, String.valueOf(auto));
        return extras;
    }

    /**
     * Holds only the auto key, so a reader looking for the mobile or pwd key gets null.
     */
    public static HashMap<String, String> genAutoExtra(boolean auto) {
        HashMap<String, String> extras = new HashMap<>();
        extras.put(KEY_AUTO, String.valueOf(auto));
        return extras;
    }
}
