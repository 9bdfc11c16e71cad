/*
 * Pays for one product through each pay type and checks the outer callback code together with the
 * response code and message. The first test gives the pay clients no successful answer, so every
 * payment ends as a cancel or a failure. The second makes each client succeed and then consumes
 * orders. The third covers paying before login, an unknown type and a failing client. Every
 * payment goes through pay, which fills a fixed request and waits for the API callback.
 */
package com.alritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;
import com.alritra.alonesdk.AloneSdk;
import com.alritra.alonesdk.RspCode;
import com.alritra.alonesdk.pay.PayReq;
import com.alritra.host.Device;
import com.alritra.host.WeChatApp;

import org.junit.Test;

/**
 * Job 15: pay through each pay client, and consume.
 */
public class PayTest extends GameHarness {

    @Test
    public void unpaidByDefault() {
        loginGuest();
        // With no answer set, the tuyou.ali payment ends as a cancel: outer code 2 and PAY_CANCEL.
        Answer<String> ali = pay("tuyou.ali");
        assertEquals(2, ali.code);
        assertEquals(RspCode.PAY_CANCEL, ali.response.code);
        assertEquals("取消订单", ali.response.msg);

        Answer<String> union = pay("unionpay");
        assertEquals(2, union.code);
        assertEquals(RspCode.PAY_CANCEL, union.response.code);
        assertEquals("用户取消了支付", union.response.msg);

        // Without the WeChat app the payment stops early with outer code 2. Once the app is
        // installed the payment reaches it and comes back as a failure with outer code 1.
        Answer<String> noWeChat = pay("weixin");
        assertEquals(2, noWeChat.code);
        assertEquals("没有安装微信客户端", noWeChat.response.msg);
        WeChatApp.install();
        try {
            Answer<String> weixin = pay("weixin");
            assertEquals(1, weixin.code);
            assertEquals(RspCode.PAY_FAILED, weixin.response.code);
            assertTrue(weixin.response.msg.endsWith("用户取消！"));
        } finally {
            WeChatApp.uninstall();
        }
    }

    @Test
    public void paidThenConsumedOnce() {
        loginGuest();
        // With PayTask set to answer "9000", the SDK reports success with outer code 0.
        PayTask.answer("9000");
        Answer<String> ali = pay("tuyou.ali");
        assertEquals(0, ali.code);
        assertEquals(RspCode.PAY_SUCCESS, ali.response.code);

        Device.unionPayAnswers("success");
        assertEquals(RspCode.PAY_SUCCESS, pay("unionpay").response.code);

        // wxh5 succeeds here without any client answer being set.
        Answer<String> h5 = pay("wxh5");
        assertEquals(RspCode.PAY_SUCCESS, h5.response.code);

        WeChatApp.install();
        try {
            WeChatApp.payAnswers(0);
            assertEquals(RspCode.PAY_SUCCESS, pay("weixin").response.code);
        } finally {
            WeChatApp.uninstall();
        }

        // This fresh order was never marked paid on the server, so consuming it fails with
        // CONSUME_FAILED * 1000 + 3003, the server's code folded into the response code.
        PayReq unpaid = new PayReq();
        unpaid.orderId = pay("tuyou.ali").response.data;
        assertEquals(RspCode.CONSUME_FAILED * 1000 + 3003, this.<String>call(cb -> AloneSdk.getAloneApi().consume(unpaid, cb)).response.code);

        PayReq consume = new PayReq();
        consume.orderId = ali.response.data;
        // Marking the first order paid lets it be consumed once. The second consume fails with
        // server code 3002, folded in the same way.
        server.paid(consume.orderId);
        assertEquals(RspCode.CONSUME_SUCCESS, this.<String>call(cb -> AloneSdk.getAloneApi().consume(consume, cb)).response.code);
        Answer<String> again = call(cb -> AloneSdk.getAloneApi().consume(consume, cb));
        assertEquals(1, again.code);
        assertEquals(RspCode.CONSUME_FAILED * 1000 + 3002, again.response.code);
    }

    @Test
    public void failuresMapToPayFailed() {
        // Before loginGuest there is no user, so the payment is refused with outer code 1.
        Answer<String> noLogin = pay("tuyou.ali");
        assertEquals(1, noLogin.code);
        assertEquals("支付需要登录后进行", noLogin.response.msg);

        loginGuest();
        Answer<String> unknown = pay("bitcoin");
        assertEquals(RspCode.PAY_FAILED, unknown.response.code);
        assertEquals("支付方式不存在[bitcoin]", unknown.response.msg);

        Device.unionPayAnswers("fail");
        Answer<String> union = pay("unionpay");
        assertEquals(1, union.code);
        assertEquals(RspCode.PAY_FAILED, union.response.code);
    }

    /**
     * Every payment uses the same product and price; only the pay type changes.
     */
    private Answer<String> pay(String type) {
        PayReq req = new PayReq();
        req.productId = "gold_60";
        req.productName = "60 gold";
        req.price = "6.00";
        req.payType = type;
        req.gameInfo = "{\"role\":\"r1\"}";
        return call(cb -> AloneSdk.getAloneApi().pay(req, cb));
    }
}
