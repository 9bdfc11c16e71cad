/*
 * Plugin contract for payment: getPayInfo and pay each take a pay type string and answer
 * asynchronously through an rx Observable.
 */
package com.alritra.gamecenter.android.thirdSDK;

import com.alritra.alonesdk.internal.data.info.OrderInfo;
import com.alritra.alonesdk.internal.pay.PayResult;

import java.util.HashMap;

import rx.Observable;

/**
 * 支付插件
 */
public interface SDKPay extends SDK {
    Observable<HashMap<String, String>> getPayInfo(String type);

    Observable<PayResult> pay(String type, OrderInfo orderInfo);
}
