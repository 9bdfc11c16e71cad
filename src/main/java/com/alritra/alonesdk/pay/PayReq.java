package com.alritra.alonesdk.pay;

/**
 * 支付和消耗请求
 */
public class PayReq {
    /** 商品id */
    public String productId;
    /** 商品名称 */
    public String productName;
    /** 单价，单位元 */
    public String price;
    /** 数量 */
    public int count = 1;
    /** 支付方式，如 weixin、wxh5、tuyou.ali、unionpay */
    public String payType;
    /** 游戏透传信息 */
    public String gameInfo;
    /** 平台订单号，消耗时指定 */
    public String orderId;
}
