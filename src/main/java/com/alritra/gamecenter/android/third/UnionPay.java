/*
 * Runs a UnionPay payment and turns the result that comes back through `onActivityResult` into an
 * Observable. On subscription, on the main thread, `pay` resets a one-count latch and two result
 * holders, then starts the UnionPay plugin with the order's "tn". The mapped step runs on a new
 * thread and blocks on the latch until `onActivityResult` stores a result or an exception and
 * counts down. The outcome is then delivered on the main thread. The host must forward activity
 * results here.
 */
package com.alritra.gamecenter.android.third;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alritra.alonesdk.internal.data.info.OrderInfo;
import com.alritra.alonesdk.internal.exception.PayCancel;
import com.alritra.alonesdk.internal.exception.PayFailed;
import com.alritra.alonesdk.internal.pay.PayResult;
import com.unionpay.UPPayAssistEx;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UnionPay {
    private static String orderPlatformId = "";
    private static String _paytype = "unionpay";
    /**
     * Set by `init` and passed to `startPay`.
     */
    private Activity mAct = null;

    private OrderInfo mOrderInfo;

    /**
     * Copied from the order at the start of each payment, and used to build the PayFailed and
     * PayCancel errors.
     */
    private String orderId;
    private String payType;

    /**
     * Created fresh for each payment with count 1. Only `onActivityResult` releases it, and only
     * when the intent carries "pay_result".
     */
    private CountDownLatch countDown;
    private AtomicReference<PayResult> resultRef;
    private AtomicReference<Exception> exceptionRef;


    public void init(Activity act) {
        mAct = act;
    }

    /**
     * A null intent, or one without "pay_result", returns early and leaves the latch unreleased.
     * `requestCode` and `resultCode` are not checked. Matching is case-insensitive: "success"
     * stores the PayResult, "fail" a PayFailed, "cancel" a PayCancel, and any other or empty value
     * a PayFailed.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (data == null) {
            return;
        }

        Bundle extras = data.getExtras();

        if (data.hasExtra("pay_result")) {
            String payResult = extras.getString("pay_result");
            if (!TextUtils.isEmpty(payResult)) {
                if (payResult.equalsIgnoreCase("success")) {
                    resultRef.set(PayResult.fromOrdeInfo(mOrderInfo));
                } else if (payResult.equalsIgnoreCase("fail")) {
                    exceptionRef.set(new PayFailed(orderId, payType, "支付失败"));
                } else if (payResult.equalsIgnoreCase("cancel")) {
                    exceptionRef.set(new PayCancel(orderId, payType, "用户取消了支付"));
                } else {
                    exceptionRef.set(new PayFailed(orderId, payType, "支付异常"));
                }
            } else {
                exceptionRef.set(new PayFailed(orderId, payType, "支付异常"));
            }
            // The count-down comes after the ref is set, so the waiting thread reads a stored
            // value once `await` returns.
            countDown.countDown();
        }

    }


    public Observable<PayResult> pay(final OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
        return Observable
                .create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        try {
                            // The shared state is reset before `startPay`, so a result for this
                            // payment is recorded into the new latch and refs.
                            countDown = new CountDownLatch(1);
                            resultRef = new AtomicReference<>();
                            exceptionRef = new AtomicReference<>();

                            orderId = mOrderInfo.platformOrderId;
                            payType = mOrderInfo.chargeType;
                            String tn = mOrderInfo.chargeData.optString("tn");
                            UPPayAssistEx.startPay(mAct, null, null, tn, "00");
                            // Emitting true tells the wait function that the plugin was started.
                            // An exception instead goes to `onError`, and the wait step is
                            // skipped.
                            subscriber.onNext(true);
                        } catch (Exception e) {
                            subscriber.onError(e);
                        } finally {
                            subscriber.onCompleted();
                        }

                    }
                }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.newThread())
                .map(getWaitFunc()).observeOn(AndroidSchedulers.mainThread());
    }

    @NonNull
    private Func1<Boolean, PayResult> getWaitFunc() {
        return new Func1<Boolean, PayResult>() {
            @Override
            public PayResult call(Boolean done) {
                try {

                    // A false or null signal means the plugin did not start, so the payment fails
                    // without waiting.
                    if (done == null || !done) {
                        throw new PayFailed(orderId, payType, "支付异常");
                    }
                    waitPaymentFinsh();

                    // A stored exception wins over a result. If neither is set after the wait, the
                    // payment counts as failed.
                    if (exceptionRef.get() != null) {
                        throw exceptionRef.get();
                    }
                    if (resultRef.get() == null) {
                        throw new PayFailed(orderId, payType, "支付异常");
                    }
                    return resultRef.get();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /**
     * Returns at once if no latch exists or it is already at zero. Otherwise it blocks with no
     * timeout until `onActivityResult` counts down.
     */
    private void waitPaymentFinsh() throws InterruptedException {
        if (countDown != null && countDown.getCount() != 0) {
            countDown.await();
        }
    }
}
