/*
 * Phone-number login through the server. The same instance is registered for three login types.
 * `getIdentity` wraps the caller's extras with the mobile number as the identity. `getToken`
 * collects app and device parameters, adds either password or SMS-code fields depending on the
 * identity's type, and picks the matching endpoint. The request runs on an io thread, and the
 * parsed `Result<TokenInfo>`, or a GetTokenError, is delivered on the main thread.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.alritra.alonesdk.internal.config.Configs;
import com.alritra.alonesdk.internal.data.info.TokenInfo;
import com.alritra.alonesdk.internal.data.server.ApiHelper;
import com.alritra.alonesdk.internal.data.server.Result;
import com.alritra.alonesdk.internal.exception.GetTokenError;
import com.alritra.alonesdk.login.IdentityInfo;
import com.alritra.gamecenter.android.thirdSDK.manager.LoginSDKs;

import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TyAccountSDK implements SDKLogin {
    public static String sdkName = "tyAccount";

    private Activity mActivity;

    @Override
    public void onActivityCreate(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onApplicationCreate(Application app) {
        // A single instance serves all three keys, and `getToken` tells them apart through
        // `identityInfo.type`.
        LoginSDKs.get().regist("tyAccount", this);
        LoginSDKs.get().regist("mobile_pwd", this);
        LoginSDKs.get().regist("mobile_sms", this);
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
        identityInfo.snsType = "mobile";
        identityInfo.indentity = extras.get("mobile");
        return Observable.just(identityInfo);
    }

    @Override
    public Observable<Result<TokenInfo>> getToken(IdentityInfo identityInfo, HashMap<String, String> extras) {
        // Declared final so the anonymous OnSubscribe can capture it.
        final String serverUrl;
        final HashMap<String, String> params = new HashMap<>();

        params.put("appId", Configs.pkg().getAppId());
        params.put("clientId", Configs.pkg().getClientId());
        params.put("deviceId", Configs.device().getMDeviceId());
        params.put("mac", Configs.device().getMac());
        params.put("imei", Configs.device().getIMEI());
        params.put("androidId", Configs.device().getAndroidId());
        params.put("phoneType", Configs.device().getPhoneType());
        params.put("iccid", Configs.device().getICCID());
        params.put("imsi", Configs.device().getIMSI());
        params.put("deviceName", Configs.device().getDeviceName());
        params.put("uuid_v4", Configs.device().getUUID());
        // Only "mobile_pwd" uses the password endpoint, with the "pwd" extra and an empty
        // `userId`. Every other type, including "tyAccount" and "mobile_sms", takes the SMS branch
        // with the "sms" extra.
        if (identityInfo.type.equals("mobile_pwd")) {
            params.put("password", identityInfo.extras.get("pwd"));
            params.put("userId", "");
            params.put("mobile", identityInfo.indentity);
            serverUrl = Configs.pkg().getServer() + "open/v5/user/getTokenByPassword";

        } else {
            params.put("vcode", identityInfo.extras.get("sms"));
            // Joined as type and number. For example, snsType "mobile" and identity "555" give
            // "mobile:555".
            params.put("snsId", identityInfo.snsType + ":" + identityInfo.indentity);

            serverUrl = Configs.pkg().getServer() + "open/v5/user/getTokenBySmsVerifyCode";
        }


        // The Observable is cold, so the request is sent only when it is subscribed, not when
        // `getToken` returns.
        return Observable.create(new Observable.OnSubscribe<Result<TokenInfo>>() {

            @Override
            public void call(Subscriber<? super Result<TokenInfo>> subscriber) {
                try {
                    // `toBlocking().first()` holds this io thread until the first emission. It
                    // throws if the request fails or emits nothing, which lands in the catch
                    // below.
                    String json = ApiHelper.get().getString(serverUrl, params, true).toBlocking().first();
                    subscriber.onNext(Result.fromJson(json, TokenInfo.class));
                } catch (Exception e) {
                    // Any failure, whether network or JSON parsing, is wrapped with the identity
                    // that was used.
                    GetTokenError tokenError = new GetTokenError(identityInfo, e);
                    subscriber.onError(tokenError);
                } finally {
                    subscriber.onCompleted();
                }


            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }


}
