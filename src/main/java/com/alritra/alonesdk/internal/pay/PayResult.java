/*
 * Payment result built from a server order; fromOrdeInfo copies the platform order id and charge
 * type but not chargeData.
 */
package com.alritra.alonesdk.internal.pay;

import com.alritra.alonesdk.internal.data.info.OrderInfo;

/**
 * 支付结果
 */
public class PayResult {
    public String orderId;
    public String payType;

    public static PayResult fromOrdeInfo(OrderInfo orderInfo) {
        PayResult result = new PayResult();
        result.orderId = orderInfo.platformOrderId;
        result.payType = orderInfo.chargeType;
        return result;
    }
}
