/*
 * Unit checks of SDK building blocks that need no account server. They cover parsing server JSON
 * into Result, turning Results and exceptions into Response codes and messages, and the errors for
 * unknown login, pay and share types. They also check RxBus delivery when several threads
 * subscribe to a new event name at the same moment. Tests that need Android resources call
 * Device.start first.
 */
package com.alritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alritra.alonesdk.Response;
import com.alritra.alonesdk.RspCode;
import com.alritra.alonesdk.internal.data.info.OrderInfo;
import com.alritra.alonesdk.internal.data.info.TokenInfo;
import com.alritra.alonesdk.internal.data.server.ApiUtil;
import com.alritra.alonesdk.internal.data.server.Result;
import com.alritra.alonesdk.internal.event.RxBus;
import com.alritra.alonesdk.internal.event.ShareData;
import com.alritra.alonesdk.internal.event.invoker.SdkInvoker;
import com.alritra.alonesdk.internal.exception.AloneRuntimeError;
import com.alritra.alonesdk.internal.exception.LoginTypeError;
import com.alritra.alonesdk.internal.exception.NeedLoginError;
import com.alritra.alonesdk.internal.exception.PayTypeError;
import com.alritra.alonesdk.internal.exception.ShareTypeError;
import com.alritra.host.Device;

import java.util.HashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Subscriber;
import rx.observers.TestSubscriber;

/**
 * The rules the jobs rest on: server answers, response codes and unknown plug-in types.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void resultReadsResultAndErrorWins() {
        // Data is read from the result object, and code 0 makes isOk true.
        Result<TokenInfo> ok = Result.fromJson("{\"result\":{\"code\":0,\"info\":\"ok\",\"token\":\"t1\",\"userId\":\"7\"}}", TokenInfo.class);
        assertTrue(ok.isOk());
        assertEquals("t1", ok.getData().token);

        // When both result and error are present, the error's code and info win and no data is
        // kept.
        Result<TokenInfo> both = Result.fromJson("{\"result\":{\"code\":0,\"token\":\"t1\"},\"error\":{\"code\":5,\"info\":\"bad\"}}", TokenInfo.class);
        assertEquals(5, both.getCode());
        assertEquals("bad", both.getInfo());
        assertNull(both.getData());

        // Fallback codes: an error without a code gives 10000, an empty body 10001, and text that
        // is not JSON 10002.
        assertEquals(10000, Result.fromJson("{\"error\":{\"info\":\"x\"}}", TokenInfo.class).getCode());
        assertEquals(10001, Result.fromJson("", TokenInfo.class).getCode());
        assertEquals(10002, Result.fromJson("not json", TokenInfo.class).getCode());
    }

    @Test
    public void orderInfoKeepsChargeData() {
        // chargeData stays a JSON object, read here with optString.
        Result<OrderInfo> order = Result.parseOrderInfo("{\"result\":{\"code\":0,\"chargeInfo\":{\"platformOrderId\":\"o1\",\"chargeType\":\"unionpay\",\"chargeData\":{\"tn\":\"123\"}}}}");
        assertEquals("o1", order.getData().platformOrderId);
        assertEquals("123", order.getData().chargeData.optString("tn"));
        // Without chargeInfo there is no order data, even though the code is 0.
        assertNull(Result.parseOrderInfo("{\"result\":{\"code\":0}}").getData());
    }

    @Test
    public void responseCompoundsServerCodes() {
        // A failed result folds its server code into the response code (12 with
        // GET_IDENTITY_FAILED gives 4012), and its info becomes the message.
        Result<Void> failed = Result.fromVoid(12, "server says no");
        Response<Void> r = Response.fromResult(RspCode.GET_IDENTITY_FAILED, failed);
        assertEquals(4012, r.code);
        assertEquals("server says no", r.msg);
        // A result with code 0 leaves the given code unchanged.
        assertEquals(RspCode.REMOVE_DATA_OK, Response.fromResult(RspCode.REMOVE_DATA_OK, Result.fromVoid(0, "")).code);
        // A null result is refused with AloneRuntimeError.
        try {
            Response.fromResult(RspCode.FAILED, null);
            fail();
        } catch (AloneRuntimeError expected) {
        }
    }

    @Test
    public void responseShowsOnlySdkMessages() {
        Device.start();
        // An SDK error's own message is shown. Any other exception's message is replaced by
        // ApiUtil.ERROR_MSG_NO_DEFAULT, so "secret" never reaches the caller.
        assertEquals("支付需要登录后进行", Response.fromThrowable(RspCode.PAY_FAILED, new NeedLoginError("支付")).msg);
        assertEquals(ApiUtil.ERROR_MSG_NO_DEFAULT, Response.fromThrowable(RspCode.FAILED, new IllegalStateException("secret")).msg);
    }

    @Test
    public void invokerReportsUnknownTypes() {
        Device.start();
        SdkInvoker invoker = new SdkInvoker();
        // Unknown types come back as errors on the returned observable rather than being thrown.
        // exitGame and logoutAccount with an unknown type only have to return without throwing.
        assertError(invoker.getIdentity("qq", new HashMap<String, String>()), LoginTypeError.class);
        assertError(invoker.payByType("bitcoin", new OrderInfo()), PayTypeError.class);
        assertError(invoker.shareUrlByType("weibo", new ShareData("weibo", "t", "d", "", new HashMap<Object, Object>())), ShareTypeError.class);
        invoker.exitGame("qq");
        invoker.logoutAccount("qq");
    }

    @Test
    public void subscribersOfANewEventNameFromSeveralThreadsAllGetIt() throws Exception {
        // Runs 3000 rounds, each with a new event name, so that a race between the first
        // subscribers to a name has many chances to show.
        for (int round = 0; round < 3000; round++) {
            String event = "new-event-" + round;
            AtomicInteger got = new AtomicInteger();
            // The barrier releases all four threads together, so they subscribe to the still
            // unknown name at the same moment.
            CyclicBarrier together = new CyclicBarrier(4);
            Thread[] threads = new Thread[4];
            for (int i = 0; i < threads.length; i++) {
                threads[i] = new Thread(() -> {
                    try {
                        together.await();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    RxBus.get().subscribe(event, new Subscriber<Integer>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(Integer value) {
                            got.incrementAndGet();
                        }
                    });
                });
                threads[i].start();
            }
            // Joining the threads before publishing means all four subscriptions are in place.
            // Each must then get the single value, 4 deliveries in total.
            for (Thread thread : threads) {
                thread.join();
            }
            RxBus.get().publish(event, 1);
            assertEquals(event, 4, got.get());
        }
    }

    /**
     * Subscribes a TestSubscriber and asserts that the observable ended with an error of the given
     * type.
     */
    private static void assertError(rx.Observable<?> observable, Class<? extends Throwable> type) {
        TestSubscriber<Object> subscriber = new TestSubscriber<>();
        observable.subscribe(subscriber);
        subscriber.assertError(type);
    }
}
