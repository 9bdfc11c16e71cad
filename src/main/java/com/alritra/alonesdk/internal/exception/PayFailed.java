/*
 * Checked error for a failed payment, exposing order id, pay type and reason through PayErrorInfo.
 */
package com.alritra.alonesdk.internal.exception;

/**
 * 支付失败
 */

public class PayFailed extends Exception implements PayErrorInfo, AloneError{

    private final String mPayType;
    private final String mOrderId;
    private final String mWhy;

    /**
     * Parameters come as orderId then payType, which is the reverse of the field declaration
     * order.
     */
    public PayFailed(String orderId, String payType, String why) {
        this.mPayType = payType;
        this.mOrderId = orderId;
        this.mWhy = why;
    }

    @Override
    public String getMessage() {
        // Built as orderId, a Chinese "order payment failed" phrase, " : " and the reason; a null
        // id or reason prints as "null".
        return mOrderId + " 订单支付失败 : " + mWhy;
    }

    @Override
    public String orderId() {
        return mOrderId;
    }

    @Override
    public String why() {
        return mWhy;
    }

    @Override
    public String payType() {
        return mPayType;
    }
}
