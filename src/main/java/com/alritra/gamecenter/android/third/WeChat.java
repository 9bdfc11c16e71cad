/*
 * Wraps the WeChat open SDK for login, user-profile lookup, app and H5 payment, and link or image
 * sharing, and exposes each flow as an RxJava Observable. Most flows create an InvokeAction with a
 * state string built from System.nanoTime(), store that string in cState and the action in the
 * actions map, send the SDK request, and then block on the action's latch. The SDK callback entry
 * points (onEntryResp, onPayEntryResp) find the action through the current cState, set its error
 * or data, and count the latch down, which wakes the waiting thread. Login first tries a stored
 * refresh token against the WeChat OAuth endpoints and falls back to a full authorization. Refresh
 * tokens are kept in SharedPreferences under a key built from the client id. onActivityCreate must
 * run before any request, because it creates api and stores the activity that sharing and H5 pay
 * use.
 */
package com.alritra.gamecenter.android.third;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.alritra.alonesdk.internal.config.Configs;
import com.alritra.alonesdk.internal.data.info.OrderInfo;
import com.alritra.alonesdk.internal.data.info.TokenInfo;
import com.alritra.alonesdk.internal.data.server.ApiHelper;
import com.alritra.alonesdk.internal.data.server.Result;
import com.alritra.alonesdk.internal.event.ShareData;
import com.alritra.alonesdk.internal.exception.LoginError;
import com.alritra.alonesdk.internal.exception.PayCancel;
import com.alritra.alonesdk.internal.exception.PayFailed;
import com.alritra.alonesdk.internal.exception.ShareError;
import com.alritra.alonesdk.internal.login.AloneLoginReqManager;
import com.alritra.alonesdk.internal.pay.PayResult;
import com.alritra.alonesdk.internal.share.weChat.ShareResult;
import com.alritra.alonesdk.login.IdentityInfo;
import com.alritra.gamesdk.util.SDKLog;
import com.alritra.gamesdk.util.SDKToast;
import com.alritra.gamesdk.util.WXUtil;
import com.alritra.gamesdk.wechat.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WeChat {

    /**
     * Action type codes are stored in InvokeAction.type. Only ACTION_USER_INFO is ever compared,
     * in refreshToken and onAuthRspOk, where it chooses between fetching the profile and
     * completing an identity. The other codes only tag the action.
     */
    private static final int ACTION_LOGIN    = 1;
    private static final int ACTION_USER_INFO = 2;
    private static final int ACTION_PAY      = 3;
    private static final int ACTION_SHARE_PIC      = 4;
    private static final int ACTION_SHARE_URL      = 5;

    /**
     * Static instance, assigned by the constructor. get() returns the most recently constructed
     * instance, or null if none has been constructed.
     */
    private static WeChat weChat;
    /**
     * Set only by the H5 branch of pay. Its onResume emits a PayResult for mOrderInfo and its
     * onException forwards the error to that pay subscriber. Outside code reads it through
     * getResumeCallback.
     */
    private WxActResume actResume = null;
    public WxActResume getResumeCallback() {
        return this.actResume;
    }

    /**
     * Callback pair for the H5 payment flow: onResume reports success and onException reports
     * failure for the pending pay subscriber.
     */
    public static interface WxActResume extends Serializable {
        void onResume();
        void onException(Exception e);
    }

    /**
     * Created in onActivityCreate. Every method that talks to WeChat uses it without a null check.
     */
    private IWXAPI api;
    private Activity mActivity;
    /**
     * Maps a state string to its pending InvokeAction. Entries are added before the request is
     * sent or right after it, and the blocking flows remove them in a finally block once the wait
     * ends.
     */
    private HashMap<String, InvokeAction> actions;
    /**
     * State of the most recent request. Every new login, pay or share call overwrites it, so the
     * callbacks match only the latest request. It is volatile because a worker thread writes it
     * and the SDK callback thread reads it. onAuthRspOk sets it to null after it accepts a
     * matching auth callback.
     */
    private volatile String cState;
    /**
     * Order of the latest pay call. getWeChatPayReq reads it, and so do the PayResult and
     * PayFailed objects built later in callbacks.
     */
    private OrderInfo mOrderInfo;
    /**
     * ShareData of the latest share call. onOtherRsp copies its type into the ShareResult it
     * reports.
     */
    private ShareData shareData;

    public WeChat(Application app) {
        // Registers this object as the shared instance, so a later construction replaces the one
        // get() returns.
        weChat = this;
        actions = new HashMap<>();
    }

    public static WeChat get() {
        return weChat;
    }

    /**
     * Stores the activity and creates the IWXAPI with the app id from config and signature
     * checking off, then registers that app id with WeChat. Until this runs, api is null and every
     * request method would fail on it.
     */
    public void onActivityCreate(Activity activity) {
        mActivity = activity;
        String weChatAppId = Configs.str(R.string.WXAPPID);
        api = WXAPIFactory.createWXAPI(activity, weChatAppId, false);
        api.registerApp(weChatAppId);
    }

    /*
     * 请求微信授权
     */
    public Observable<IdentityInfo> getIdentity(final String refresh) {
        // The work runs on the computation scheduler and blocks there until a callback or an
        // immediate failure counts the action's latch down. The result is delivered on the main
        // thread. refresh must be non-null. The string "true" forces a full authorization even
        // when a refresh token is stored. For example, a stored token with refresh "false" goes to
        // refreshToken, and an empty stored token goes to sendAuth whatever refresh says.
        return Observable.create(new Observable.OnSubscribe<IdentityInfo>() {
            @Override
            public void call(Subscriber<? super IdentityInfo> subscriber) {
                if (!api.isWXAppInstalled()) {
                    subscriber.onError(new LoginError("没有安装微信客户端"));
                } else {
                    String refreshToken = getRefreshToken();
                    SDKLog.i("has refresh token:" + !TextUtils.isEmpty(refreshToken));
                    // The nanoTime value is the state that sendAuth passes to WeChat and that
                    // onEntryResp later compares against cState.
                    InvokeAction<IdentityInfo> action = new InvokeAction<>(ACTION_LOGIN, String.valueOf(System.nanoTime()));
                    // The action must be registered before the request is sent, because sendAuth
                    // fails the action by looking it up through cState when sendReq returns false.
                    cState = action.state;
                    actions.put(cState, action);

                    if (TextUtils.isEmpty(refreshToken) || refresh.equals("true")) {
                        sendAuth();
                    } else {
                        refreshToken(action);
                    }
                    try {
                        // No timeout: the thread stays blocked until something counts the latch
                        // down.
                        action.downLatch.await();
                        // The error is checked first. If neither error nor data was set, the
                        // subscriber receives a NullPointerException carrying a message.
                        if (action.error.get() != null) {
                            subscriber.onError(action.error.get());
                        } else if (action.data.get() != null) {
                            subscriber.onNext(action.data.get());
                        } else {
                            subscriber.onError(new NullPointerException("微信授权异常"));
                        }
                    } catch (InterruptedException e) {
                        SDKLog.e("Interrupted while waiting for WeChat auth to complete.");
                        SDKLog.e(e.getMessage(), e);
                        subscriber.onError(new LoginError("等待微信授权结果时被打断。"));
                    } finally {
                        // Removes by action.state, not cState, because onAuthRspOk or a newer
                        // request may already have changed cState.
                        actions.remove(action.state);
                    }
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * No WeChat call here. The identity from getIdentity is passed to AloneLoginReqManager, which
     * exchanges it for the server token.
     */
    public Observable<Result<TokenInfo>> getToken(
            IdentityInfo identityInfo,
            HashMap<String, String> extras){

        return AloneLoginReqManager.get().getToken4Sns(identityInfo, extras);
    }



    /**
     * Same wait-and-callback scheme as getIdentity, but with ACTION_USER_INFO and no force-refresh
     * flag. The result is action.userInfo with the keys name, headurl and sex, filled by
     * getWeChatUserInfo. No schedulers are applied, so it runs and blocks on whatever thread
     * subscribes.
     */
    public Observable<HashMap<String, String>> getUserInfo() {
        return Observable.create(new Observable.OnSubscribe<HashMap<String, String>>() {
            @Override
            public void call(Subscriber<? super HashMap<String, String>> subscriber) {
                if (!api.isWXAppInstalled()) {
                    subscriber.onError(new LoginError("没有安装微信客户端"));
                } else {
                    String refreshToken = getRefreshToken();
                    SDKLog.i("has refresh token:" + !TextUtils.isEmpty(refreshToken));
                    InvokeAction<IdentityInfo> action = new InvokeAction<>(ACTION_USER_INFO, String.valueOf(System.nanoTime()));
                    cState = action.state;
                    actions.put(cState, action);
                    if (TextUtils.isEmpty(refreshToken)) {
                        sendAuth();
                    } else {
                        refreshToken(action);
                    }
                    try {
                        action.downLatch.await();
                        if (action.error.get() != null) {
                            subscriber.onError(action.error.get());
                        } else if (!action.userInfo.isEmpty()) {
                            subscriber.onNext(action.userInfo);
                        } else {
                            subscriber.onError(new LoginError("微信授权异常"));
                        }
                    } catch (InterruptedException e) {
                        SDKLog.e("Interrupted while waiting for WeChat auth to complete.");
                        SDKLog.e(e.getMessage(), e);
                        subscriber.onError(new LoginError("等待微信授权结果时被打断。"));
                    } finally {
                        actions.remove(action.state);
                    }
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * 发起授权请求
     */
    private void sendAuth() {
        // Asks for the snsapi_userinfo scope and passes cState as the state, so the callback can
        // be matched to the pending action.
        synchronized (WeChat.class) {
            String scope = "snsapi_userinfo";
            SendAuth.Req req = new SendAuth.Req();
            req.scope = scope;
            req.state = cState;
            // When the request cannot be sent, the pending action is failed at once, so the
            // waiting thread wakes instead of waiting for a callback that will never come.
            if (!api.sendReq(req)) {
                InvokeAction action = actions.get(cState);
                action.error.set(new LoginError("微信授权请求发送失败"));
                action.downLatch.countDown();
            }
        }
    }

    /**
     * SDK callback entry. Auth responses with ERR_OK go to onAuthRspOk. Any other auth response
     * fails the pending action with a message from getRespErrorMsg. Every non-auth response type
     * goes to onOtherRsp, which handles share results.
     */
    public void onEntryResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SDKLog.i("授权 code = " + ((SendAuth.Resp) resp).code);
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                onAuthRspOk(resp);
            } else {
                String state = ((SendAuth.Resp) resp).state;
                // An empty state is only logged, and the current cState action is still failed. A
                // non-empty state that differs from cState belongs to an older request, so it is
                // dropped without touching any action.
                if (TextUtils.isEmpty(state)) {
                    SDKLog.e("onEntryResp : resp.errCode = " + resp.errCode + "\t" + getRespErrorMsg(resp.errCode));
                } else if (!TextUtils.equals(state, cState)) {
                    SDKLog.e("微信登录重复回调!");
                    return;
                }
                InvokeAction<IdentityInfo> action = actions.get(cState);
                if (action != null) {
                    action.error.set(new LoginError(getRespErrorMsg(resp.errCode)));
                    action.downLatch.countDown();
                } else {
                    SDKLog.e("onEntryResp : InvokeAction == null when WeChat auth call back. state["
                            + ((SendAuth.Resp) resp).state + "]");
                }
            }
        } else {
            onOtherRsp(resp);
        }
    }

    //刷新refresh token
    private void refreshToken(final InvokeAction<IdentityInfo> action) {
        // Exchanges the stored refresh token for a new access token. When errcode is 0, it saves
        // the new refresh token and then either fetches the profile or completes the identity. Any
        // other errcode falls back to sendAuth. That call uses cState rather than action.state,
        // and the action stays pending until the auth callback arrives.
        final HashMap<String, String> params = new HashMap<>();
        params.put("appid", Configs.str(R.string.WXAPPID));
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", getRefreshToken());
        ApiHelper.get().getJSON("https://api.weixin.qq.com/sns/oauth2/refresh_token", params, false)
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // A network or parse failure completes the action with that throwable.
                        action.error.set(throwable);
                        action.downLatch.countDown();
                    }

                    @Override
                    public void onNext(JSONObject json) {
                        // optInt returns 0 when errcode is missing, so a response without the
                        // field is treated as success.
                        int errCode = json.optInt("errcode");
                        if (errCode == 0) {
                            String token = json.optString("access_token");
                            String refresh = json.optString("refresh_token");
                            String openId = json.optString("openid");
                            SDKLog.i("refreshToken openId========>" + openId);
                            // The returned refresh token replaces the stored one, so the next
                            // login refreshes with the newer token.
                            saveRefreshToke(refresh);

                            if (action.type == ACTION_USER_INFO) {            //UserInfo
                                getWeChatUserInfo(openId, token, action);
                            } else {
                                // The identity carries the openid, and the access token goes under
                                // the key snsToken in ids. getToken passes this object on to the
                                // server exchange.
                                IdentityInfo identityInfo = new IdentityInfo();
                                identityInfo.indentity = openId;
                                HashMap<String, String> map = new HashMap<>();
                                map.put("snsToken", token);
                                identityInfo.ids = map;
                                identityInfo.snsType = "wx";
                                identityInfo.type = "wechat";


                                action.data.set(identityInfo);
                                action.downLatch.countDown();
                            }
                        } else {
                            sendAuth();
                        }
                    }
                });
    }

    /**
     * Copies the response into a Bundle and rebuilds a SendAuth.Resp from it, to read state and
     * code. The action is looked up by the callback's own state. It is accepted only while that
     * state still equals cState, and then cState is cleared, so a second delivery of the same
     * callback finds a mismatch and is dropped. The code is then exchanged for openid,
     * access_token and refresh_token.
     */
    private void onAuthRspOk(BaseResp resp) {
        /*
         * 一、统一处理微信的授权返回
         */

        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        SendAuth.Resp sp = new SendAuth.Resp(bundle);
        SDKLog.i("类型是：" + sp.getType());
        // A state with no registered action has already finished or was never started here, so the
        // callback is ignored.
        InvokeAction<IdentityInfo> action = actions.get(sp.state);
        if (action == null) {
            SDKLog.e("onAuthRspOk : InvokeAction == null when WeChat auth call back. state[" + sp.state + "]");
            return;
        }

        if (TextUtils.equals(sp.state, cState)) {
            cState = null;
        } else {
            SDKLog.e("微信登录重复回调!");
            return;
        }
        /*
         * 二、根据返回的code拿openId和access_token
         */
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("appid", Configs.str(R.string.WXAPPID));
        // The app secret comes from config together with the app id, and the authorization_code
        // grant requires both along with the code.
        parameters.put("secret", Configs.str(R.string.WXAPPKEY));
        parameters.put("code", sp.code);
        parameters.put("grant_type", "authorization_code");
        ApiHelper.get().getJSON("https://api.weixin.qq.com/sns/oauth2/access_token", parameters, false)
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        action.error.set(throwable);
                        action.downLatch.countDown();
                    }

                    @Override
                    public void onNext(JSONObject json) {
                        // Same success rule as refreshToken: errcode 0 or missing means success.
                        // Otherwise the server's errmsg becomes a LoginError.
                        int errCode = json.optInt("errcode");
                        if (errCode == 0) {                                   //errcode=0成功，否则失败
                            String openId = json.optString("openid");
                            String access_token = json.optString("access_token");
                            String refresh_token = json.optString("refresh_token");
                            saveRefreshToke(refresh_token);
                            SDKLog.i("openId========>" + openId);
                            // The user-info flow does not count down here. The latch is released
                            // only after getWeChatUserInfo finishes, whether it succeeds or fails.
                            if (action.type == ACTION_USER_INFO) {                      //UserInfo
                                getWeChatUserInfo(openId, access_token, action);
                            } else {
                                IdentityInfo identityInfo = new IdentityInfo();
                                identityInfo.indentity = openId;
                                HashMap<String, String> map = new HashMap<>();
                                map.put("snsToken", access_token);
                                identityInfo.ids = map;
                                identityInfo.snsType = "wx";
                                identityInfo.type = "wechat";


                                action.data.set(identityInfo);
                                action.downLatch.countDown();
                            }
                        } else {
                            String errMsg = json.optString("errmsg");
                            SDKLog.e("WeChat access_token api resp : errcode:" + errCode + "    errmsg:" + errMsg);
                            action.error.set(new LoginError(errMsg));
                            action.downLatch.countDown();
                        }
                    }
                });
    }

    /**
     * Calls the userinfo endpoint with the openid and token. On success it fills action.userInfo
     * and releases the latch. Any nonzero errcode or request failure completes the action with an
     * error instead.
     */
    private void getWeChatUserInfo(String openId, String token,
                                   final InvokeAction<IdentityInfo> action) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("openid", openId);
        parameters.put("access_token", token);
        ApiHelper.get().getJSON("https://api.weixin.qq.com/sns/userinfo", parameters, false)
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        action.error.set(throwable);
                        action.downLatch.countDown();
                    }

                    @Override
                    public void onNext(JSONObject json) {
                        int errCode = json.optInt("errcode");
                        if (errCode != 0) {
                            String errMsg = json.optString("errmsg");
                            SDKLog.e("WeChat userinfo api resp : errcode:" + errCode + "\terrmsg:" + errMsg);
                            action.error.set(new LoginError(errMsg));
                            action.downLatch.countDown();
                        } else {
                            String name = json.optString("nickname");
                            // Unescapes any "\/" sequences left in the head image URL and always
                            // appends ".jpg".
                            String headurl = json.optString("headimgurl").replace("\\/", "/") + ".jpg";
                            // Maps WeChat's sex value with |sex - 1|: 1 becomes 0, 2 becomes 1,
                            // and 0 or a missing field becomes 1.
                            String sex = String.valueOf(Math.abs(json.optInt("sex") - 1));
                            action.userInfo.put("name", name);
                            action.userInfo.put("headurl", headurl);
                            action.userInfo.put("sex", sex);
                            action.downLatch.countDown();
                        }
                    }
                });
    }

    /**
     * Writes asynchronously with apply() to the preferences file named after the package, under
     * the key clientId + "_refresh_token". getRefreshToken reads that same key.
     */
    private void saveRefreshToke(String token) {
        SharedPreferences sp = Configs.ctx().getSharedPreferences(Configs.ctx().getPackageName(), Context.MODE_PRIVATE);
        SDKLog.i("save refresh token:key:" + Configs.pkg().getClientId() + "_refresh_token");
        sp.edit().putString(Configs.pkg().getClientId() + "_refresh_token", token).apply();
    }

    /**
     * Returns "" when nothing is stored, and callers treat an empty string as having no token.
     */
    private String getRefreshToken() {
        SharedPreferences sp = Configs.ctx().getSharedPreferences(Configs.ctx().getPackageName(), Context.MODE_PRIVATE);
        return sp.getString(Configs.pkg().getClientId() + "_refresh_token", "");
    }


    /**
     * Turns an SDK error code into the user-facing message used in LoginError and PayFailed. Codes
     * other than the four listed get the default message.
     */
    private String getRespErrorMsg(int errCode) {
        String result = null;
        switch (errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = "操作成功！";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "用户取消！";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "权限拒绝！";
                break;
            case BaseResp.ErrCode.ERR_BAN:
                result = "签名错误";
                break;
            default:
                result = "未知错误！！";
                break;
        }
        return result;
    }

    /*
     ****************************************微信支付**********************************************
     */
    public Observable<PayResult> pay(String type, final OrderInfo orderInfo) {
        // The order is kept in mOrderInfo because getWeChatPayReq, the H5 callbacks and
        // onPayEntryResp read it later. A chargeType of "wxh5" selects the H5 flow, and every
        // other value uses the WeChat app.
        mOrderInfo = orderInfo;
        SDKLog.i("orderInfo" + orderInfo.toString());
        // 微信H5支付，其余走微信app支付
        if ("wxh5".equals(orderInfo.chargeType)) {
            return Observable.create(new Observable.OnSubscribe<PayResult>() {
                @Override
                public void call(final Subscriber<? super PayResult> subscriber) {
                    // The H5 pay page URL comes from the mweb_url field of chargeData. It is "" if
                    // that field is missing.
                    final String url = orderInfo.chargeData.optString("mweb_url");
                    SDKLog.i("weixin web url :[" + url + "]");

                    Uri.parse(url);
                    // Nothing in this observable emits directly. The subscriber hears back only
                    // through this callback, when outside code calls onResume or onException.
                    WeChat.this.actResume = new WxActResume() {
                        @Override
                        public void onException(Exception e) {
                            subscriber.onError(e);
                        }

                        @Override
                        public void onResume() {
                            subscriber.onNext(PayResult.fromOrdeInfo(mOrderInfo));
                        }
                    };

                    // Opens the H5 payment page in a separate activity. The result comes back
                    // through actResume, not through a latch.
                    AlriTraWcActivity.pay(mActivity, url, orderInfo.chargeType);
                }
            });
        } else {
            // App payment path. It blocks on the subscribing thread until onPayEntryResp releases
            // the latch.
            return Observable.create(new Observable.OnSubscribe<PayResult>() {
                @Override
                public void call(Subscriber<? super PayResult> subscriber) {
                    if (!api.isWXAppInstalled()) {
                        subscriber.onError(new PayCancel(mOrderInfo.platformOrderId, mOrderInfo.chargeType, "没有安装微信客户端"));
                    } else {
                        // cState must be set before getWeChatPayReq runs, because that method
                        // copies cState into extData, and the pay callback echoes it back for
                        // matching.
                        InvokeAction<Void> action = new InvokeAction<>(ACTION_PAY, String.valueOf(System.nanoTime()));
                        cState = action.state;
                        actions.put(cState, action);

                        PayReq request = getWeChatPayReq(mOrderInfo);

                        api.sendReq(request);
                        try {
                            // Released only by onPayEntryResp. The thread stays blocked if WeChat
                            // never calls back.
                            action.downLatch.await();
                            if (action.error.get() != null) {
                                subscriber.onError(action.error.get());
                            } else {
                                // Success carries no data from the callback. The result is built
                                // from the stored order.
                                subscriber.onNext(PayResult.fromOrdeInfo(mOrderInfo));
                            }
                        } catch (InterruptedException e) {
                            SDKLog.e("Interrupted while waiting for WeChat auth to complete.");
                            SDKLog.e(e.getMessage(), e);
                            subscriber.onError(new PayFailed(mOrderInfo.platformOrderId, mOrderInfo.chargeType, "等待微信支付结果时被打断。"));
                        } finally {
                            actions.remove(action.state);
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies the server-signed fields of chargeData into a PayReq unchanged. optString turns any
     * missing field into "". extData carries cState so that onPayEntryResp can match the response
     * to the pending action.
     */
    @NonNull
    private PayReq getWeChatPayReq(OrderInfo orderInfo) {
        JSONObject jsonObject = orderInfo.chargeData;
        String appId = jsonObject.optString("appid");
        String partnerId = jsonObject.optString("partnerid");     //商家向财付通申请的商家id
        String prepayId = jsonObject.optString("prepayid");              //预支付订单
        String packageValue = jsonObject.optString("package");
        String nonceStr = jsonObject.optString("noncestr");                    //随机串，防重发
        String timeStamp = jsonObject.optString("timestamp");                //时间戳，防重发
        String sign = jsonObject.optString("sign");

        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.packageValue = packageValue;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.sign = sign;
        SDKLog.i("payTransaction before send req : " + cState);
        request.extData = cState;
        return request;
    }

    /**
     * 处理微信支付回调
     *
     * @param resp
     */
    public void onPayEntryResp(BaseResp resp) {
        SDKLog.i("onPayFinish resp.errCode=" + resp.errCode + "\tresp.errStr=" + resp.errStr + "\tresp.openId=" + resp.openId + "\tresp.transaction=" + resp.transaction + "\tresp.getType=" + resp.getType());                  // 微信app支付回调
        int commandID = ConstantsAPI.COMMAND_PAY_BY_WX;
        // Only COMMAND_PAY_BY_WX responses are handled. Any other type is just logged with the
        // expected command id.
        if (resp.getType() == commandID) {
            PayResp payResp = (PayResp) resp;
            SDKLog.i("payTransaction after resp : " + payResp.extData);
            // extData echoes the state that getWeChatPayReq set.
            String state = payResp.extData;
            // An empty extData is logged and the current cState action is still completed. A state
            // that differs from cState is treated as a repeat callback and dropped. Unlike
            // onAuthRspOk, this method does not clear cState.
            if (TextUtils.isEmpty(state)) {
                SDKLog.e("onPayEntryResp : resp.errCode = " + resp.errCode + "\t maybe test WeChat api in release apk");
            } else if (!TextUtils.equals(state, cState)) {
                SDKLog.e("微信支付重复回调!");
                return;
            }
            InvokeAction<Void> action = actions.get(cState);
            if (action != null) {
                if (payResp.errCode == BaseResp.ErrCode.ERR_OK) {
                    SDKLog.i("类型是：" + payResp.getType() + "\tprepayId:" + payResp.prepayId + "\treturnKey:" + payResp.returnKey);
                    // The pay waiter checks only error, so success just needs the latch released.
                    action.data.set(null);
                    action.downLatch.countDown();
                } else {
                    // Builds the failure from the stored order's platformOrderId and chargeType,
                    // with a message from getRespErrorMsg.
                    action.error.set(new PayFailed(mOrderInfo.platformOrderId, mOrderInfo.chargeType, getRespErrorMsg(resp.errCode)));
                    action.downLatch.countDown();
                }
            } else {
                SDKLog.e("onEntryResp : InvokeAction == null when WeChat auth call back. state["
                        + state + "]");
            }
        } else {
            SDKLog.i("weixin command : [" + commandID + "]");
        }
    }

    /*
     ****************************************微信分享**********************************************
     */

    public Observable<ShareResult> shareUrl(final ShareData data) {
        // shareData is stored so that onOtherRsp can copy its type into the result. The extra map
        // must hold picRes and scene as Integers, because the int casts unbox them, while
        // picResPath and url may be absent. The work runs on the io scheduler and delivers on the
        // main thread.
        shareData = data;
        return Observable.create(new Observable.OnSubscribe<ShareResult>() {
            @Override
            public void call(Subscriber<? super ShareResult> subscriber) {
                if (!api.isWXAppInstalled()) {
                    subscriber.onError(new ShareError("没有微信客户端"));
                } else {
                    Map<Object, Object> shareExtra = data.extra;
                    String title = data.title;
                    String desc = data.desc;
                    int picRes = (int) shareExtra.get("picRes");
                    String picResPath = (String) shareExtra.get("picResPath");
                    String url = (String) shareExtra.get("url");
                    int scene = (int) shareExtra.get("scene");

                    // sendUrl blocks this io thread until onOtherRsp releases the pending share
                    // action.
                    sendUrl(title, desc, picRes, url, scene, picResPath, data.type, subscriber);
                }

            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same scheme as shareUrl for a local image. The extra map must hold path and an Integer
     * scene.
     */
    public Observable<ShareResult> sharePic(final ShareData data) {
        shareData = data;
        return Observable.create(new Observable.OnSubscribe<ShareResult>() {
            @Override
            public void call(Subscriber<? super ShareResult> subscriber) {
                if (!api.isWXAppInstalled()) {
                    subscriber.onError(new ShareError("没有微信客户端"));
                } else {
                    Map<Object, Object> shareExtra = data.extra;
                    String path = (String) shareExtra.get("path");
                    int scene = (int) shareExtra.get("scene");

                    sendPic(path, scene, data.type, subscriber);
                }


            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Uses the resource id when it is nonzero, and otherwise decodes the file path. If neither
     * yields a bitmap, the share fails before anything is sent.
     */
    private void sendUrl(String title, String desc, int iconRes, String url,
                         int scene, String icon, String shareType, Subscriber<? super ShareResult> subscriber) {

        SDKLog.d("Send WX web news, Check OK, begin to share...");
        WXWebpageObject webpage = new WXWebpageObject();

        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;

        Bitmap thumb = null;
        if (iconRes != 0) {
            thumb = BitmapFactory.decodeResource(mActivity.getResources(), iconRes);
        } else if (icon != null && icon.length() > 0) {
            thumb = BitmapFactory.decodeFile(icon);
        }
        if (thumb == null) {
            SDKLog.e("微信分享用的缩略图为空，分享失败");
            SDKToast.Toast("提取缩略图失败，分享失败");
            subscriber.onError(new ShareError("分享失败，提取缩略图失败"));
            return;
        }
        // Only the width is checked, and the scaling is forced to 48x48 whatever the aspect. For
        // example, 120x80 becomes 48x48. A 40x200 image passes through unscaled.
        if (thumb.getWidth() > 48) {
            SDKLog.i("缩略图太大，压缩一下");
            thumb = Bitmap.createScaledBitmap(thumb, 48, 48, true);
        }

        msg.thumbData = WXUtil.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // A scene of 0 posts to the timeline. Any other value sends to a chat session.
        req.scene = (scene == 0) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        boolean bSend = api.sendReq(req);

        // The action becomes cState, and that is how onOtherRsp finds it when the share callback
        // arrives.
        InvokeAction<ShareResult> action = new InvokeAction<>(ACTION_SHARE_URL, String.valueOf(System.nanoTime()));
        cState = action.state;
        actions.put(cState, action);

        if (bSend) {
            try {
                // Released by onOtherRsp. On cancel both data and error are set, and because error
                // is checked first the subscriber receives an error.
                action.downLatch.await();
                if (action.error.get() != null) {
                    subscriber.onError(action.error.get());
                } else {
                    ShareResult data = action.data.get();

                    subscriber.onNext(data);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                subscriber.onError(new ShareError("分享出错啦..."));

            } finally {
                // Removes by cState, so this relies on no newer request having replaced it during
                // the wait.
                actions.remove(cState);
            }
            subscriber.onCompleted(); //分享完成 关闭流
        } else {
            SDKToast.Toast("微信分享失败");
            SDKLog.d("Share failed>>>>>");
            subscriber.onError(new ShareError("分享失败"));
        }
    }

    /**
     * 发送图片到微信
     *
     * @param imagePath 图片文件路径
     * @param scene     场景
     */
    private void sendPic(String imagePath, int scene, String shareType, Subscriber<? super ShareResult> subscriber) {
        // A null bitmap means the path could not be decoded, and the share ends with an error
        // before any request is built.
        Bitmap mBitmap = BitmapFactory.decodeFile(imagePath);

        if (mBitmap == null) {
            subscriber.onError(new ShareError("图片地址错误"));
            return;
        }
        WXImageObject imageObject = new WXImageObject(mBitmap);
        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = imageObject;
        //设置缩略图，短边缩放到THUMB_SIZE

        final int THUMB_SIZE = 48;
        int thumbHeight, thumbWidth;
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        // Scales the shorter side to 48 and keeps the aspect. A 1080x720 image gives 1080*48/720 =
        // 72 by 48, a 720x1080 image gives 48 by 72, and a square image takes the else branch and
        // gives 48x48.
        if (width > height) {
            thumbWidth = width * THUMB_SIZE / height;
            thumbHeight = THUMB_SIZE;
        } else {
            thumbHeight = height * THUMB_SIZE / width;
            thumbWidth = THUMB_SIZE;
        }

        Bitmap thumbBmp = Bitmap.createScaledBitmap(mBitmap, thumbWidth, thumbHeight, true);
        // The full-size bitmap is recycled once the thumbnail has been made from it.
        mBitmap.recycle();
        mediaMessage.thumbData = WXUtil.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = mediaMessage;
        // Same scene rule as sendUrl: 0 means the timeline and anything else means a session.
        req.scene = (scene == 0) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        boolean bSend = api.sendReq(req);

        InvokeAction<ShareResult> action = new InvokeAction<>(ACTION_SHARE_PIC, String.valueOf(System.nanoTime()));
        cState = action.state;
        actions.put(cState, action);

        // When sendReq returns false, no wait happens and the subscriber gets an error at once.
        if (bSend) {
            try {
                SDKLog.i("Thread : " + Thread.currentThread().getName());
                action.downLatch.await();
                if (action.error.get() != null) {
                    subscriber.onError(action.error.get());
                } else {
                    ShareResult data = action.data.get();
                    subscriber.onNext(data);
                }


            } catch (Exception e) {
                e.printStackTrace();
                subscriber.onError(new ShareError("分享出错啦..."));

            } finally {
                actions.remove(cState);
            }
            subscriber.onCompleted(); //分享完成 关闭流
        } else {
            subscriber.onError(new ShareError("分享失败"));
        }
    }

    /**
     * Builds the transaction id as type plus the current milliseconds, for example "img" followed
     * by the time. A null type gives only the milliseconds.
     */
    private String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Handles share responses. It builds a ShareResult tagged with the stored share type and
     * releases the action found through cState. Only COMMAND_SENDMESSAGE_TO_WX responses are acted
     * on, and other response types leave every action untouched.
     */
    private void onOtherRsp(BaseResp resp) {

        SDKLog.i("resp.code " + resp.errCode + " ," + cState);
        InvokeAction<ShareResult> action = actions.get(cState);

        ShareResult shareResult = new ShareResult();
        shareResult.type = shareData.type;
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    SDKToast.Toast("微信分享成功");
                    shareResult.status = true;
                    action.data.set(shareResult);
                    action.downLatch.countDown();
                    break;
                // Cancel sets both data (status false) and error. The waiter checks error first,
                // so the subscriber sees a ShareError.
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    SDKToast.Toast("微信分享取消");
                    shareResult.status = false;
                    action.data.set(shareResult);
                    action.error.set(new ShareError("微信分享取消"));
                    action.downLatch.countDown();
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    SDKToast.Toast("微信分享发送被拒绝");
                    shareResult.status = false;
                    action.error.set(new ShareError("微信分享发送被拒绝"));
                    action.downLatch.countDown();
                    break;
                // Every code other than OK, cancel and auth-denied is reported as a generic share
                // failure.
                default:
                    SDKToast.Toast("微信分享发送返回");
                    action.error.set(new ShareError("微信分享失败"));
                    action.downLatch.countDown();
                    break;
            }
        }

    }

    /**
     * One pending request. The latch has a count of 1, so the first countDown releases the waiter
     * and later ones have no effect. Waiters read error before data. userInfo is filled only in
     * the user-info flow, and data stays empty there.
     */
    private class InvokeAction<T> {
        final String state;
        final int type;
        final CountDownLatch downLatch;
        final AtomicReference<Throwable> error;
        final AtomicReference<T> data;
        final HashMap<String, String> userInfo;

        private InvokeAction(int type, String state) {
            this.state = state;
            this.type = type;
            this.downLatch = new CountDownLatch(1);
            this.error = new AtomicReference<>();
            this.data = new AtomicReference<>();
            this.userInfo = new HashMap<>();
        }
    }
}
