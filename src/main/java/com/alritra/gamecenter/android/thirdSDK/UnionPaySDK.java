package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;

import com.alritra.alonesdk.internal.data.info.OrderInfo;
import com.alritra.alonesdk.internal.pay.PayResult;
import com.alritra.gamecenter.android.third.UnionPay;
import com.alritra.gamecenter.android.thirdSDK.manager.LifeSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.PaySDKs;

import java.util.HashMap;

import rx.Observable;

/**
 * Connects UnionPay to the pay registry under "unionpay" and to the lifecycle registry. It passes
 * pay calls through and forwards activity results so that a waiting payment can finish.
 */
public class UnionPaySDK extends SDKImpl implements SDKPay, SDKLife {
    public String sdkName = "unionpay";

    private UnionPay unionPay = new UnionPay();


    @Override
    public void onActivityCreate(Activity activity) {
        unionPay.init(activity);
    }

    @Override
    public void onApplicationCreate(Application app) {
        // The instance from the field initializer is replaced here. The Activity passed later by
        // `onActivityCreate` goes to this new instance, which must happen before `pay` is
        // subscribed.
        unionPay = new UnionPay();
        PaySDKs.get().regist("unionpay",this);
        LifeSDKs.get().regist(this);
    }


    @Override
    public Observable<HashMap<String, String>> getPayInfo(String type) {
        // Returns null. This adapter supplies no pay info.
        return null;
    }

    @Override
    public Observable<PayResult> pay(String type,OrderInfo orderInfo) {
        // `type` is ignored, and the order alone drives the UnionPay payment.
        return unionPay.pay(orderInfo);
    }


    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onActivityResult(ActivityResult activityResult) {
        // Without this forwarding, the latch in UnionPay is never released and the payment's
        // waiting thread stays blocked.
        unionPay.onActivityResult(activityResult.requestCode,activityResult.resultCode,activityResult.data);
    }

    @Override
    public void onPause(Activity activity) {

    }
}
