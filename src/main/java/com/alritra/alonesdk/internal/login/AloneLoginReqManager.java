/*
 * Builds the account and payment requests for the server. Each method starts from base() with the
 * app id and client id, adds its own parameters, and sends them through ApiHelper to getServer()
 * plus a fixed path. The JSON reply is mapped to a typed Result. URLs and base parameters are read
 * from config on each call, so updateServer or setAppId apply to the next request built.
 */
package com.alritra.alonesdk.internal.login;

import com.alritra.alonesdk.internal.config.Configs;
import com.alritra.alonesdk.internal.data.info.LoginInfo;
import com.alritra.alonesdk.internal.data.info.OrderInfo;
import com.alritra.alonesdk.internal.data.info.ResetPwdInfo;
import com.alritra.alonesdk.internal.data.info.TokenInfo;
import com.alritra.alonesdk.internal.data.info.UserListInfo;
import com.alritra.alonesdk.internal.data.server.ApiHelper;
import com.alritra.alonesdk.internal.data.server.Result;
import com.alritra.alonesdk.login.IdentityInfo;
import com.alritra.alonesdk.login.SmsCodeType;
import com.alritra.alonesdk.pay.PayReq;

import java.io.File;
import java.util.HashMap;

import rx.Observable;
import rx.functions.Func1;

/**
 * 账号服务器的请求：每个请求都经 ApiHelper 发出并带 code 校验码，结果在主线程返回。
 */
public class AloneLoginReqManager {

    private AloneLoginReqManager() {
    }

    public static AloneLoginReqManager get() {
        return CREATOR.INS;
    }

    /**
     * 第三方身份换 token，首次使用时服务器创建账号
     */
    public Observable<Result<TokenInfo>> getToken4Sns(IdentityInfo identity, HashMap<String, String> extras) {
        // base() reads app id and client id at call time, so a changed app id applies to this
        // request.
        HashMap<String, String> params = base();
        params.put("snsId", snsId(identity));
        params.put("snsToken", snsToken(identity));
        // The same id Configs.device() gives elsewhere; it may be a locally stored UUID.
        params.put("deviceId", Configs.device().getDeviceId());
        return get("open/v5/user/getTokenBySnsId", params, TokenInfo.class);
    }

    public Observable<Result<LoginInfo>> getLoginInfo(String token) {
        HashMap<String, String> params = base();
        params.put("token", token);
        return get("open/v5/user/getLoginInfo", params, LoginInfo.class);
    }

    public Observable<Result<Void>> getSmsCode(String mobile, SmsCodeType type) {
        HashMap<String, String> params = base();
        params.put("mobile", mobile);
        // The server gets the lowercase enum name; for example PWD_RESET becomes "pwd_reset", so
        // renaming an SmsCodeType constant changes the request.
        params.put("type", type.name().toLowerCase());
        return get("open/v5/user/sendSmsCode", params, Void.class);
    }

    /**
     * 已注册时 users 不为空
     */
    public Observable<Result<UserListInfo>> checkIdentity(IdentityInfo identity) {
        HashMap<String, String> params = base();
        // Only the combined snsId is sent, with no token or device id.
        params.put("snsId", snsId(identity));
        return get("open/v5/user/isRegistered", params, UserListInfo.class);
    }

    public Observable<Result<TokenInfo>> registByMobile(IdentityInfo identity) {
        HashMap<String, String> params = base();
        // The raw identity is sent as the mobile, not the prefixed snsId. The code and password
        // come from extras: a missing key sends null, and a missing extras map sends "".
        params.put("mobile", identity.indentity);
        params.put("vcode", extra(identity, LoginUtil.KEY_SMS));
        params.put("password", extra(identity, LoginUtil.KEY_PWD));
        params.put("deviceId", Configs.device().getDeviceId());
        return get("open/v5/user/registByMobile", params, TokenInfo.class);
    }

    /**
     * 把身份绑定到 uid 的账号：手机需短信验证码，第三方需其 snsToken
     */
    public Observable<Result<Void>> bindSns(String uid, String token, IdentityInfo identity) {
        HashMap<String, String> params = base();
        params.put("userId", uid);
        params.put("token", token);
        params.put("snsId", snsId(identity));
        // Both vcode and snsToken are always put in; the one this identity type does not use is
        // empty or null.
        params.put("vcode", extra(identity, LoginUtil.KEY_SMS));
        params.put("snsToken", snsToken(identity));
        return get("open/v5/user/bindSns", params, Void.class);
    }

    public Observable<Result<ResetPwdInfo>> resetPassword(String mobile, String smsCode, String newPwd) {
        HashMap<String, String> params = base();
        params.put("mobile", mobile);
        params.put("vcode", smsCode);
        params.put("password", newPwd);
        return get("open/v5/user/resetPassword", params, ResetPwdInfo.class);
    }

    public Observable<Result<LoginInfo>> setAvatar(String token, String url) {
        HashMap<String, String> params = base();
        params.put("token", token);
        params.put("purl", url);
        return get("open/v5/user/setAvatar", params, LoginInfo.class);
    }

    public Observable<Result<LoginInfo>> uploadAvatar(String token, File file) {
        HashMap<String, String> params = base();
        params.put("token", token);
        // The file goes through ApiHelper.upload instead of getString, but the reply is decoded
        // the same way via toResult.
        return ApiHelper.get().upload(url("open/v5/user/uploadAvatar"), params, file).map(toResult(LoginInfo.class));
    }

    /**
     * 与 token 的用户同一手机号下的全部账号
     */
    public Observable<Result<UserListInfo>> getUserList(String token) {
        HashMap<String, String> params = base();
        params.put("token", token);
        return get("open/v5/user/getUserList", params, UserListInfo.class);
    }

    public Observable<Result<OrderInfo>> createOrder(String token, PayReq req) {
        // The parameters are built by the public orderParams, so the same set can be had without
        // sending a request.
        HashMap<String, String> params = orderParams(token, req);
        // Uses parseOrderInfo instead of fromJson, because chargeData is transient and must be
        // read from the JSON separately.
        return ApiHelper.get().getString(url("open/v5/pay/createOrder"), params, true)
                .map(new Func1<String, Result<OrderInfo>>() {
                    @Override
                    public Result<OrderInfo> call(String json) {
                        return Result.parseOrderInfo(json);
                    }
                });
    }

    /**
     * count is sent as text, so 1 becomes "1"; price is passed as the string given.
     */
    public HashMap<String, String> orderParams(String token, PayReq req) {
        HashMap<String, String> params = base();
        params.put("token", token);
        params.put("productId", req.productId);
        params.put("productName", req.productName);
        params.put("price", req.price);
        params.put("count", String.valueOf(req.count));
        params.put("chargeType", req.payType);
        params.put("gameInfo", req.gameInfo);
        return params;
    }

    public Observable<Result<Void>> consume(String token, String orderId) {
        HashMap<String, String> params = base();
        params.put("token", token);
        // Identifies the order by the id found in OrderInfo.platformOrderId.
        params.put("platformOrderId", orderId);
        return get("open/v5/pay/consume", params, Void.class);
    }

    private static String snsId(IdentityInfo identity) {
        // Example: snsType "wx" and indentity "abc" give "wx:abc". A null part becomes the text
        // "null".
        return identity.snsType + ":" + identity.indentity;
    }

    private static String snsToken(IdentityInfo identity) {
        // Returns "" when no ids map was set, and null when the map lacks the key.
        return identity.ids == null ? "" : identity.ids.get(LoginUtil.KEY_SNS_TOKEN);
    }

    private static String extra(IdentityInfo identity, String key) {
        // Same rule as snsToken, applied to the extras map.
        return identity.extras == null ? "" : identity.extras.get(key);
    }

    /**
     * A fresh map for each request, so one method's keys never leak into another's.
     */
    private static HashMap<String, String> base() {
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", Configs.pkg().getAppId());
        params.put("clientId", Configs.pkg().getClientId());
        return params;
    }

    private static String url(String path) {
        // Plain concatenation with no slash added, so the server value must end with its own
        // separator.
        return Configs.pkg().getServer() + path;
    }

    private static <T> Observable<Result<T>> get(String path, HashMap<String, String> params, Class<T> type) {
        return ApiHelper.get().getString(url(path), params, true).map(toResult(type));
    }

    /**
     * Carries the target class into the function so Result.fromJson knows the concrete type, which
     * generic T alone cannot give after erasure.
     */
    private static <T> Func1<String, Result<T>> toResult(final Class<T> type) {
        return new Func1<String, Result<T>>() {
            @Override
            public Result<T> call(String json) {
                return Result.fromJson(json, type);
            }
        };
    }

    private static final class CREATOR {
        private static final AloneLoginReqManager INS = new AloneLoginReqManager();
    }
}
