/*
 * Order returned by the create-order request. chargeData is transient, and Gson skips transient
 * fields by default, so it stays null until set from the raw JSON.
 */
package com.alritra.alonesdk.internal.data.info;

import org.json.JSONObject;

/**
 * 服务器下发的订单，chargeData 为各支付方式所需参数。
 */
public class OrderInfo {
    public String platformOrderId;
    public String chargeType;
    /** Result.parseOrderInfo 在 Gson 之后单独设置 */
    public transient JSONObject chargeData;

    @Override
    public String toString() {
        return "OrderInfo{platformOrderId='" + platformOrderId + "', chargeType='" + chargeType + "', chargeData=" + chargeData + "}";
    }
}
