/*
 * Supplies the order id, payment method and reason reported with a failed payment result.
 */
package com.alritra.alonesdk.internal.exception;

/**
 * 支付结果异常的订单信息
 */
public interface PayErrorInfo {
    String orderId();

    String payType();

    String why();
}
