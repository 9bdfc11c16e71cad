/*
 * Checked error for a cancelled payment, exposing order id, pay type and reason through
 * PayErrorInfo.
 */
package com.alritra.alonesdk.internal.exception;

public class PayCancel extends Exception implements PayErrorInfo, AloneError {

    private final String mOrderId;

    private final String mPayType;

    private final String mWhy;

    public PayCancel(String orderId, String payType) {
        // The default reason is the Chinese text for "payment cancelled".
        this(orderId, payType, "支付取消");
    }

    public PayCancel(String orderId, String payType, String why) {
        mOrderId = orderId;
        mPayType = payType;
        mWhy = why;
    }

    @Override
    public String getMessage() {
        // Returns the reason as given, so a null reason gives a null message.
        return mWhy;
    }

    @Override
    public String orderId() {
        return mOrderId;
    }

    @Override
    public String payType() {
        return mPayType;
    }

    @Override
    public String why() {
        return mWhy;
    }
}
