/*
 * Runs an Alipay payment for an order and reports the outcome as an RxJava Observable. One shared
 * instance is created by the nested holder class. `init` must be given an Activity before any
 * `pay` subscription runs, because the PayTask is built from it. `pay` takes the order string from
 * the order's chargeData and calls the blocking `payV2` on a new thread. It then emits a PayResult
 * or fails with PayCancel or PayFailed, delivered on the main thread.
 */
package com.alritra.gamecenter.android.third;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.alritra.alonesdk.internal.data.info.OrderInfo;
import com.alritra.alonesdk.internal.exception.PayCancel;
import com.alritra.alonesdk.internal.exception.PayFailed;
import com.alritra.alonesdk.internal.pay.PayResult;
import com.alritra.gamesdk.util.SDKLog;

import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class Alipay {
    /**
     * Set by `init`. The subscription in `pay` builds PayTask from it when it runs, not when `pay`
     * is called.
     */
    private Activity activity = null;

    /**
     * Overwritten by each `pay` call. The subscription reads this field when it runs, so it sees
     * the order from the latest `pay` call.
     */
    private OrderInfo mOrderInfo;

    private Alipay() {
    }

    /**
     * The holder class is initialized on first access, so the instance is created lazily and only
     * once by the JVM.
     */
    public static Alipay getIns() {
        return CREATOR.alipay;
    }

    public void init(Activity act) {
        activity = act;
    }


    public Observable<PayResult> pay(final String type,final OrderInfo orderInfo) {

        mOrderInfo = orderInfo;
        final Observable<PayResult> payObs;
        JSONObject chargeData = mOrderInfo.chargeData;
        if(chargeData != null){
            String payInfoStr = "";
            // `optString` returns an empty string for a missing key, so an absent or empty
            // "ali_config" falls back to "360ali_config". If both are absent, `payInfo` is empty.
            if (TextUtils.isEmpty(chargeData.optString("ali_config"))) {
                payInfoStr = chargeData.optString("360ali_config");
            } else {
                payInfoStr = chargeData.optString("ali_config");
            }
            SDKLog.d(payInfoStr);
            final String payInfo = payInfoStr;
            // Nothing runs until subscription. `subscribeOn(newThread)` keeps the blocking `payV2`
            // off the main thread, and `observeOn` returns the result to the main thread.
            payObs = Observable
                    .create(new Observable.OnSubscribe<PayResult>() {
                        @Override
                        public void call(Subscriber<? super PayResult> subscriber) {
                            // 构造PayTask 对象
                            PayTask alipay = new PayTask(activity);
                            // 调用支付接口，获取支付结果
                            Map<String, String> result = alipay.payV2(payInfo, true);
                            String resultData = result.get("result");
                            String resultStatus = result.get("resultStatus");
                            // 判断resultStatus 为“9000”则代表支付成功
                            if (TextUtils.equals(resultStatus, "9000")) {
                                SDKLog.i("[alipay]:支付成功");
                                subscriber.onNext(PayResult.fromOrdeInfo(mOrderInfo));
                            } else {
                                // "6001" becomes PayCancel and any other status except "8000"
                                // becomes PayFailed. "8000" also fails with PayFailed, but with a
                                // processing message.
                                if (!resultStatus.equals("8000")) {
                                    subscriber.onError(resultStatus.equals("6001")
                                            ? new PayCancel(mOrderInfo.platformOrderId, mOrderInfo.chargeType, "取消订单")
                                            : new PayFailed(mOrderInfo.platformOrderId, mOrderInfo.chargeType, "支付失败"));
                                    SDKLog.i("[alipay]:订单取消");
                                    return;
                                }
                                SDKLog.i("[alipay]:订单处理中，请稍后....");
                                subscriber.onError(new PayFailed(mOrderInfo.platformOrderId, mOrderInfo.chargeType, "订单处理中，请稍后"));

                            }
                        }
                    }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
        }else {
            // Without chargeData the caller gets an immediate error, and no PayTask or Activity is
            // touched.
            payObs = Observable.error(new NullPointerException("支付宝支付参数异常"));
        }


        return payObs;
    }

    private static final class CREATOR {
        private static final Alipay alipay = new Alipay();
    }

}
