/*
 * Connects the shared Alipay instance to the pay-SDK registry. It registers under "tuyou.ali" when
 * the application is created and passes the Activity and pay calls straight through. The Activity
 * must be given to Alipay before `pay` is subscribed.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.alritra.alonesdk.internal.data.info.OrderInfo;
import com.alritra.alonesdk.internal.pay.PayResult;
import com.alritra.gamecenter.android.third.Alipay;
import com.alritra.gamecenter.android.thirdSDK.manager.PaySDKs;

import java.util.HashMap;

import rx.Observable;

public class AlipaySDK implements SDKPay {
    @Override
    public void onActivityCreate(Activity activity) {
        // Gives Alipay the Activity from which it builds its PayTask.
        Alipay.getIns().init(activity);
    }

    @Override
    public void onApplicationCreate(Application app) {
        PaySDKs.get().regist("tuyou.ali",this);
    }

    @Override
    public void onAttachBaseContext(Context base, Application app) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public Observable<HashMap<String, String>> getPayInfo(String type) {
        // Returns null. This adapter supplies no pay info, so callers must handle a null
        // Observable.
        return null;
    }

    @Override
    public Observable<PayResult> pay(String type,OrderInfo orderInfo) {
        // `type` is passed along, and the order's chargeData supplies the payment string.
        return Alipay.getIns().pay(type,orderInfo);
    }
}
