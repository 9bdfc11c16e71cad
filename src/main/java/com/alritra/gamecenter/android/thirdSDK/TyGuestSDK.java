package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.alritra.alonesdk.internal.config.Configs;
import com.alritra.alonesdk.internal.data.info.TokenInfo;
import com.alritra.alonesdk.internal.data.server.ApiHelper;
import com.alritra.alonesdk.internal.data.server.Result;
import com.alritra.alonesdk.login.IdentityInfo;
import com.alritra.gamecenter.android.thirdSDK.manager.LoginSDKs;

import java.util.HashMap;

import rx.Observable;
import rx.functions.Func1;

/**
 * Guest login tied to the device. It is registered as "tyGuest", and `getIdentity` uses the device
 * id as the identity without any network call. `getToken` sends app and device parameters to the
 * createGuest endpoint and maps the JSON reply to `Result<TokenInfo>`. No schedulers are applied
 * here, so the threading is whatever the Observable returned by ApiHelper uses.
 */
public class TyGuestSDK implements SDKLogin {
    @Override
    public void onActivityCreate(Activity activity) {

    }

    @Override
    public void onApplicationCreate(Application app) {
        LoginSDKs.get().regist("tyGuest", this);
    }

    @Override
    public void onAttachBaseContext(Context base, Application app) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public Observable<IdentityInfo> getIdentity(String type, HashMap<String, String> extras) {
        IdentityInfo identityInfo = new IdentityInfo();
        identityInfo.extras = extras;
        identityInfo.type = type;
        // This uses `getDeviceId`, while TyAccountSDK sends `getMDeviceId` as its `deviceId`.
        identityInfo.indentity = Configs.device().getDeviceId();
        return Observable.just(identityInfo);
    }

    @Override
    public Observable<Result<TokenInfo>> getToken(IdentityInfo identityInfo, HashMap<String, String> extras) {
        // Unlike TyAccountSDK, this sends no "uuid_v4" and no login credentials, only app and
        // device fields.
        HashMap<String, String> params = new HashMap<>();

        params.put("appId", Configs.pkg().getAppId());
        params.put("clientId", Configs.pkg().getClientId());
        params.put("deviceId", Configs.device().getDeviceId());
        params.put("phoneType", Configs.device().getPhoneType());
        params.put("deviceName", Configs.device().getDeviceName());
        params.put("mac", Configs.device().getMac());
        params.put("imei", Configs.device().getIMEI());
        params.put("imsi", Configs.device().getIMSI());
        params.put("androidId", Configs.device().getAndroidId());
        params.put("iccid", Configs.device().getICCID());

        return ApiHelper.get().getString(Configs.pkg().getServer() + "open/v5/user/createGuest", params, true).
                map(new Func1<String, Result<TokenInfo>>() {
                    @Override
                    public Result<TokenInfo> call(String json) {
                        return Result.fromJson(json, TokenInfo.class);
                    }
                });
    }
}
