/*
 * Turns each public call into an RxJava chain whose single result is reported through the Once
 * subscriber. Every login path funnels into loginByToken, which fetches the user info, writes the
 * Realm record through save and publishes the user in AloneLoginStatus. A token for that step
 * comes from the local record, the legacy shared record, a plugin guest login, an identity
 * exchange or a registration. subscribeLogin then answers the caller and also notifies the global
 * callback. Pay, consume, bind, avatar and user-refresh calls check needLogin first and read the
 * current token from AloneLoginStatus.
 */
package com.alritra.alonesdk.internal;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.alritra.alonesdk.AloneApi;
import com.alritra.alonesdk.Callback;
import com.alritra.alonesdk.Response;
import com.alritra.alonesdk.RspCode;
import com.alritra.alonesdk.internal.config.Configs;
import com.alritra.alonesdk.internal.data.info.LoginInfo;
import com.alritra.alonesdk.internal.data.info.OrderInfo;
import com.alritra.alonesdk.internal.data.info.ResetPwdInfo;
import com.alritra.alonesdk.internal.data.info.TokenInfo;
import com.alritra.alonesdk.internal.data.info.UserListInfo;
import com.alritra.alonesdk.internal.data.local.AloneLoginData;
import com.alritra.alonesdk.internal.data.local.AloneLoginDataWrapper;
import com.alritra.alonesdk.internal.data.local.legacy.SharedLoginDataWrapper;
import com.alritra.alonesdk.internal.data.server.Result;
import com.alritra.alonesdk.internal.event.ShareData;
import com.alritra.alonesdk.internal.event.invoker.SdkInvoker;
import com.alritra.alonesdk.internal.exception.AloneError;
import com.alritra.alonesdk.internal.exception.AloneIllegalError;
import com.alritra.alonesdk.internal.exception.AloneRuntimeError;
import com.alritra.alonesdk.internal.exception.BindSnsError;
import com.alritra.alonesdk.internal.exception.GetTokenError;
import com.alritra.alonesdk.internal.exception.GuestLoginError;
import com.alritra.alonesdk.internal.exception.NeedLoginError;
import com.alritra.alonesdk.internal.exception.OrderError;
import com.alritra.alonesdk.internal.exception.PayCancel;
import com.alritra.alonesdk.internal.exception.PwdLoginError;
import com.alritra.alonesdk.internal.exception.ResetPwdError;
import com.alritra.alonesdk.internal.exception.ShareError;
import com.alritra.alonesdk.internal.exception.SwitchIllegalError;
import com.alritra.alonesdk.internal.exception.SyncUserListError;
import com.alritra.alonesdk.internal.exception.TokenError;
import com.alritra.alonesdk.internal.exception.TokenUserListError;
import com.alritra.alonesdk.internal.login.AloneLoginDataManager;
import com.alritra.alonesdk.internal.login.AloneLoginReqManager;
import com.alritra.alonesdk.internal.login.AloneLoginStatus;
import com.alritra.alonesdk.internal.login.LoginUtil;
import com.alritra.alonesdk.internal.pay.PayResult;
import com.alritra.alonesdk.internal.share.weChat.ShareResult;
import com.alritra.alonesdk.login.IdentityInfo;
import com.alritra.alonesdk.login.SmsCodeType;
import com.alritra.alonesdk.pay.PayReq;
import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.util.SDKLog;

import io.realm.Realm;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * AloneApi 的实现：身份和 token 由插件（SdkInvoker）取得，其余请求经 AloneLoginReqManager 发往账号服务器，
 * 登录记录由 AloneLoginDataManager 保存在本机。所有结果都在主线程经回调返回。
 */
public class AloneApiImpl implements AloneApi {
    /**
     * Login type passed to the plugin for guest login; switchAccount also accepts any record of
     * this type even when its phone does not match.
     */
    private static final String GUEST = "tyGuest";

    /**
     * Serializes LoginInfo into the JSON string handed to the global callback after a successful
     * login.
     */
    private final Gson mGson = new Gson();
    /**
     * Volatile so a callback set from another thread is seen when results are delivered on the
     * main thread.
     */
    private volatile Callback<String> mGlobalCallback;

    /**
     * Private so the only instance is the one held by CREATOR.
     */
    private AloneApiImpl() {
    }

    /**
     * Touching CREATOR.INS loads the holder class on first call, so the instance is created lazily
     * without explicit locking.
     */
    public static AloneApiImpl get() {
        return CREATOR.INS;
    }

    /**
     * Fetched from ThirdSDKManager on each use rather than cached in a field.
     */
    private static SdkInvoker invoker() {
        return ThirdSDKManager.get().getInvoker();
    }

    private static AloneLoginReqManager server() {
        return AloneLoginReqManager.get();
    }

    //region === 登录
    @Override
    public void setGlobalCallback(Callback<String> cb) {
        // Only results that pass through subscribeLogin reach this callback; pay, share, avatar
        // and the other operations never call it.
        mGlobalCallback = cb;
    }

    /**
     * 最近一条本地记录的 token，其次旧版本共享记录的 token，都没有时以游客登录。
     */
    @Override
    public void login(final Callback<LoginInfo> cb) {
        // Passing true enables the guest fallback, and the generic SUCCESS and FAILED codes are
        // used for the caller.
        subscribeLogin(storedLogin(true), RspCode.SUCCESS, RspCode.FAILED, cb);
    }

    /**
     * 以本机保存的 token 登录，没有 token 时 guest 为 true 则以游客登录，否则不发出结果。
     */
    private Observable<LoginInfo> storedLogin(final boolean guest) {
        // getLast emits the latest local record or the EMPTY sentinel, which is compared by
        // reference rather than by content.
        return AloneLoginDataManager.get().getLast()
                .flatMap(new Func1<AloneLoginDataWrapper, Observable<LoginInfo>>() {
                    @Override
                    public Observable<LoginInfo> call(AloneLoginDataWrapper last) {
                        // A record whose token is empty falls through to the legacy shared record.
                        // An empty token is what save writes for non-auto logins.
                        if (last != AloneLoginDataWrapper.EMPTY && !TextUtils.isEmpty(last.getToken())) {
                            SDKLog.i("login by stored token of " + last.getId());
                            // stored is true, so a token the server rejects is passed to
                            // cleanToken. A null pwd keeps whatever password the record already
                            // holds.
                            return loginByToken(storedToken(last.getToken(), last.getLoginType()), null, true);
                        }
                        return AloneLoginDataManager.get().getSharedLast()
                                .flatMap(new Func1<SharedLoginDataWrapper, Observable<LoginInfo>>() {
                                    @Override
                                    public Observable<LoginInfo> call(SharedLoginDataWrapper shared) {
                                        if (shared != SharedLoginDataWrapper.EMPTY && !TextUtils.isEmpty(shared.getToken())) {
                                            SDKLog.i("login by shared token of " + shared.getUserId());
                                            // Legacy records are logged in with the SMS login
                                            // type. stored is false, so a rejected legacy token is
                                            // not passed to cleanToken.
                                            return loginByToken(storedToken(shared.getToken(), LoginUtil.LOGIN_TYPE_SMS), null, false);
                                        }
                                        // The empty branch completes without a value, which Once
                                        // turns into an AloneRuntimeError failure for the caller.
                                        return guest ? guestLogin() : Observable.<LoginInfo>empty();
                                    }
                                });
                    }
                });
    }

    private Observable<LoginInfo> guestLogin() {
        return invoker().loginByType(GUEST, LoginUtil.genAutoExtra(true))
                .flatMap(new Func1<Result<TokenInfo>, Observable<LoginInfo>>() {
                    @Override
                    public Observable<LoginInfo> call(Result<TokenInfo> result) {
                        // A non-ok result or missing data becomes GuestLoginError, which Once
                        // unwraps and reports as the login failure.
                        if (!result.isOk() || result.getData() == null) {
                            return Observable.error(new GuestLoginError(result));
                        }
                        // stored is false, so a rejected guest token is never passed to
                        // cleanToken.
                        return loginByToken(result.getData(), null, false);
                    }
                });
    }

    @Override
    public void loginByIdentity(final IdentityInfo identity, final Callback<LoginInfo> cb) {
        subscribeLogin(tokenOf(identity).flatMap(new Func1<TokenInfo, Observable<LoginInfo>>() {
            @Override
            public Observable<LoginInfo> call(TokenInfo tokenInfo) {
                // Only password identities pass the password from extras under KEY_PWD so save
                // stores it; other types pass null and leave the stored password as it was.
                return loginByToken(tokenInfo, LoginUtil.LOGIN_TYPE_PWD.equals(identity.type) ? identity.extras.get(LoginUtil.KEY_PWD) : null, false);
            }
        }), RspCode.SUCCESS, RspCode.FAILED, cb);
    }

    /**
     * 身份换 token；密码被拒时清除本机保存的该手机号的密码。
     */
    private Observable<TokenInfo> tokenOf(final IdentityInfo identity) {
        Observable<Result<TokenInfo>> token;
        // The try turns an exception thrown synchronously by the plugin, before any Observable
        // exists, into an error on the chain. The caller's callback then fires instead of the
        // exception escaping to it.
        try {
            token = invoker().getToken(identity);
        } catch (RuntimeException e) {
            token = Observable.error(e);
        }
        return token.flatMap(new Func1<Result<TokenInfo>, Observable<TokenInfo>>() {
            @Override
            public Observable<TokenInfo> call(Result<TokenInfo> result) {
                // A successful result with data passes the token on; anything else fails, with the
                // error type chosen by the identity type below.
                if (result.isOk() && result.getData() != null) {
                    return Observable.just(result.getData());
                }
                if (LoginUtil.LOGIN_TYPE_PWD.equals(identity.type)) {
                    String uid = "";
                    // Blocks the thread that delivers the token result while it reads every local
                    // record. Each record whose phone equals the identity string has its saved
                    // password removed. uid ends as the id of the last match, or empty when
                    // nothing matched.
                    for (AloneLoginDataWrapper data : AloneLoginDataManager.get().getAll().toBlocking().first()) {
                        if (TextUtils.equals(data.getPhone(), identity.indentity)) {
                            uid = data.getId();
                            AloneLoginDataManager.get().cleanPwd(uid);
                        }
                    }
                    // The error carries the extras, type and matched uid so the caller can tell
                    // which local account lost its password.
                    return Observable.error(new PwdLoginError(result, identity.extras, identity.type, uid));
                }
                return Observable.error(new GetTokenError(result, identity));
            }
        });
    }

    /**
     * 用 token 取登录信息，保存本机记录并设为当前用户。服务器拒绝本机保存的 token 时清除它。
     *
     * @param pwd    密码登录时保存的密码，其他方式为 null（保留原有密码）
     * @param stored token 是否取自本机记录
     */
    private Observable<LoginInfo> loginByToken(final TokenInfo tokenInfo, final String pwd, final boolean stored) {
        return server().getLoginInfo(tokenInfo.token)
                .map(new Func1<Result<LoginInfo>, LoginInfo>() {
                    @Override
                    public LoginInfo call(Result<LoginInfo> result) {
                        // An exception thrown inside map arrives as onError, possibly wrapped by
                        // RxJava; Once walks the cause chain back to this TokenError.
                        if (!result.isOk() || result.getData() == null) {
                            if (stored) {
                                AloneLoginDataManager.get().cleanToken(tokenInfo.token);
                            }
                            throw new TokenError(result, tokenInfo);
                        }
                        LoginInfo info = result.getData();
                        // The token and login type are overwritten from tokenInfo, so the saved
                        // record and the published user reflect how this login was made.
                        info.token = tokenInfo.token;
                        info.loginType = tokenInfo.type;
                        // Only tokens flagged auto are kept. Any other login saves an empty token,
                        // so storedLogin will not pick this user for auto-login next time.
                        save(info, tokenInfo.auto ? tokenInfo.token : "", pwd);
                        // The current user is published after the record write has been attempted;
                        // a failed write is only logged and does not fail the login.
                        AloneLoginStatus.get().set(info);
                        return info;
                    }
                });
    }

    /**
     * Builds a TokenInfo from a saved token and type; auto and every other field stay at their
     * defaults.
     */
    private static TokenInfo storedToken(String token, String type) {
        TokenInfo tokenInfo = new TokenInfo();
        tokenInfo.token = token;
        tokenInfo.type = type;
        return tokenInfo;
    }

    /**
     * 保存登录记录；token 为空表示不自动登录。
     */
    private void save(final LoginInfo info, final String token, final String pwd) {
        // Read before the transaction, so the transaction body only captures a String.
        final String pkName = Configs.pkg().getPackageName();
        // execTransactionBlocking runs synchronously on the current thread and reports whether the
        // transaction succeeded.
        boolean saved = AloneLoginDataManager.get().execTransactionBlocking(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // A new user starts with an empty password, so a new record's password is empty
                // rather than unset.
                AloneLoginData data = realm.where(AloneLoginData.class).equalTo("id", info.userId).findFirst();
                if (data == null) {
                    data = new AloneLoginData();
                    data.setId(info.userId);
                    data.setPwd("");
                }
                data.setToken(token);
                // A null pwd keeps the existing password, whereas an empty string would overwrite
                // it.
                if (pwd != null) {
                    data.setPwd(pwd);
                }
                // A null mobile is stored as an empty string.
                data.setPhone(info.mobile == null ? "" : info.mobile);
                // An empty login type keeps the previous value, so a record holds onto its type
                // across logins that carry none.
                if (!TextUtils.isEmpty(info.loginType)) {
                    data.setLoginType(info.loginType);
                }
                data.setPkName(pkName);
                data.setTime(System.currentTimeMillis());
                // copyToRealmOrUpdate inserts or updates by primary key, which covers both the
                // found record and the new one.
                realm.copyToRealmOrUpdate(data);
            }
        });
        if (!saved) {
            SDKLog.e("save login data failed for " + info.userId);
        }
    }

    /**
     * Shared by every login-producing call. cb gets the operation's own ok or fail code, while the
     * global callback always gets SUCCESS or FAILED, with the LoginInfo as JSON on success.
     */
    private void subscribeLogin(Observable<LoginInfo> login, final int okCode, final int failCode, final Callback<LoginInfo> cb) {
        subscribe(login, new Once<LoginInfo>() {
            @Override
            void onValue(LoginInfo info) {
                // cb runs before the global callback. If cb throws, the global notification is
                // skipped and the exception is logged by Once.onError.
                cb.call(0, Response.fromData(okCode, info));
                notifyGlobal(0, Response.fromData(RspCode.SUCCESS, mGson.toJson(info)));
            }

            @Override
            void onFail(Throwable e) {
                SDKLog.e("login failed : " + e.getMessage(), e);
                cb.call(1, Response.<LoginInfo>fromThrowable(failCode, e));
                notifyGlobal(1, Response.<String>fromThrowable(RspCode.FAILED, e));
            }
        });
    }

    /**
     * 没有登录用户时回调失败（NeedLoginError）并返回 true
     */
    private static <T> boolean needLogin(Callback<T> cb, int failCode, String action) {
        // The check runs synchronously, so with no current user the callback fires on the calling
        // thread rather than through the main-thread scheduler.
        if (AloneLoginStatus.get().isLogin()) {
            return false;
        }
        cb.call(1, Response.<T>fromThrowable(failCode, new NeedLoginError(action)));
        return true;
    }

    private void notifyGlobal(int code, Response<String> response) {
        // Copied to a local so the null check and the call see the same value even if
        // setGlobalCallback runs concurrently.
        Callback<String> global = mGlobalCallback;
        if (global != null) {
            global.call(code, response);
        }
    }

    @Override
    public void registByMobile(final IdentityInfo identity, final Callback<LoginInfo> cb) {
        // Registration yields a token directly. On success the user is logged in with it, and the
        // REGIST codes are reported instead of the login ones.
        subscribeLogin(server().registByMobile(identity)
                .flatMap(new Func1<Result<TokenInfo>, Observable<LoginInfo>>() {
                    @Override
                    public Observable<LoginInfo> call(Result<TokenInfo> result) {
                        if (!result.isOk() || result.getData() == null) {
                            return Observable.error(new GetTokenError(result, identity));
                        }
                        TokenInfo tokenInfo = result.getData();
                        // The server token gets the identity's type and the auto flag from its
                        // extras; that flag decides whether save keeps the token for auto-login.
                        tokenInfo.type = identity.type;
                        tokenInfo.auto = LoginUtil.getExtraAuto(identity.extras);
                        return loginByToken(tokenInfo, null, false);
                    }
                }), RspCode.REGIST_OK, RspCode.REGIST_FAILED, cb);
    }

    /**
     * gameInfo 为空时只清除内存中的当前账号；否则切换到其 openId（或 gameInfo 本身）指定的本机账号，
     * 该账号须与当前账号同一手机号，或是游客。
     */
    @Override
    public void switchAccount(String gameInfo, final Callback<LoginInfo> cb) {
        // Empty gameInfo clears only the in-memory user and leaves local records untouched. It
        // answers synchronously with cancel (code 2).
        if (TextUtils.isEmpty(gameInfo)) {
            AloneLoginStatus.get().clear();
            cb.call(2, Response.<LoginInfo>fromData(RspCode.CANCEL, null));
            return;
        }
        final String uid = openIdOf(gameInfo);
        // Captured now, before any clearing below. It is empty when nobody is logged in.
        final String phone = AloneLoginStatus.get().isLogin() ? AloneLoginStatus.get().getLoginInfo().mobile : "";
        subscribeLogin(AloneLoginDataManager.get().findById(uid)
                .flatMap(new Func1<AloneLoginDataWrapper, Observable<LoginInfo>>() {
                    @Override
                    public Observable<LoginInfo> call(AloneLoginDataWrapper data) {
                        // An unknown id also clears the current user, so a failed switch to a
                        // missing account leaves nobody logged in. A phone mismatch below keeps
                        // the current user.
                        if (data == AloneLoginDataWrapper.EMPTY) {
                            AloneLoginStatus.get().clear();
                            return Observable.error(new SwitchIllegalError(uid, null));
                        }
                        // Example: a current mobile 123 and record phone 123 switch; a record
                        // phone that is empty or 456 switches only if its type is GUEST. With
                        // nobody logged in phone is empty, so only guest records qualify.
                        boolean samePhone = !TextUtils.isEmpty(phone) && phone.equals(data.getPhone());
                        if (!samePhone && !GUEST.equals(data.getLoginType())) {
                            return Observable.error(new SwitchIllegalError(uid, data));
                        }
                        // stored is true, so if the server rejects the record's token it is passed
                        // to cleanToken.
                        return loginByToken(storedToken(data.getToken(), data.getLoginType()), null, true);
                    }
                }), RspCode.SWITCH_OK, RspCode.SWITCH_FAILED, cb);
    }

    /**
     * gameInfo may be a JSON object with an openId field or a bare id. Unparsable text, or JSON
     * without a non-empty openId, is returned unchanged. Example: {"openId":"42"} gives 42, and 42
     * on its own also gives 42.
     */
    private static String openIdOf(String gameInfo) {
        try {
            String openId = new JSONObject(gameInfo).optString("openId");
            if (!TextUtils.isEmpty(openId)) {
                return openId;
            }
        } catch (Exception e) {
            // A plain id always fails to parse as JSON, so this is only a debug log.
            SDKLog.d("switch account by id " + gameInfo);
        }
        return gameInfo;
    }

    @Override
    public void logoutAccount(String openId) {
        // An empty openId targets the current user; the record is then read blocking on the
        // caller's thread.
        String uid = TextUtils.isEmpty(openId) ? AloneLoginStatus.get().getUid() : openId;
        AloneLoginDataWrapper data = AloneLoginDataManager.get().findById(uid).toBlocking().first();
        String type = data.getLoginType();
        if (!TextUtils.isEmpty(data.getToken())) {
            AloneLoginDataManager.get().cleanToken(data.getToken());
        }
        LoginInfo current = AloneLoginStatus.get().getLoginInfo();
        // The in-memory user is cleared only when it is the account being logged out. Its login
        // type is used when the stored record has none, so the plugin still learns which type to
        // log out.
        if (current != null && uid.equals(current.userId)) {
            if (TextUtils.isEmpty(type)) {
                type = current.loginType;
            }
            AloneLoginStatus.get().clear();
        }
        // The plugin is called even when no type was found in the record or the current user.
        invoker().logoutAccount(type);
    }

    @Override
    public void exitGame(String gameInfo) {
        LoginInfo info = AloneLoginStatus.get().getLoginInfo();
        // Passes the current login type, or null when nobody is logged in.
        invoker().exitGame(info == null ? null : info.loginType);
    }
    //endregion

    //region === 身份
    @Override
    public void getSmsCode(String mobile, SmsCodeType type, Callback<Void> cb) {
        // answerResult chooses GET_SMS_OK or GET_SMS_FAILED from the server Result's isOk.
        answerResult(server().getSmsCode(mobile, type), RspCode.GET_SMS_OK, RspCode.GET_SMS_FAILED, cb);
    }

    @Override
    public void getIdentity(String identityType, HashMap<String, String> identityParams, Callback<IdentityInfo> cb) {
        Observable<IdentityInfo> identity;
        // Same guard as in tokenOf: a synchronous plugin exception becomes a failed callback.
        try {
            identity = invoker().getIdentity(identityType, identityParams);
        } catch (RuntimeException e) {
            identity = Observable.error(e);
        }
        answer(identity, RspCode.GET_IDENTITY_OK, RspCode.GET_IDENTITY_FAILED, cb);
    }

    @Override
    public void getMobileSmsIdentity(String mobile, String smsCode, boolean regist, Callback<IdentityInfo> cb) {
        // Builds SMS extras and goes through the generic identity path; regist travels inside the
        // extras.
        getIdentity(LoginUtil.LOGIN_TYPE_SMS, LoginUtil.genSmsExtra(mobile, smsCode, regist), cb);
    }

    @Override
    public void getMobilePwdIdentity(String mobile, String password, boolean regist, Callback<IdentityInfo> cb) {
        getIdentity(LoginUtil.LOGIN_TYPE_PWD, LoginUtil.genPwdExtra(mobile, password, regist), cb);
    }

    @Override
    public void checkIdentity(IdentityInfo identityInfo, final Callback<Boolean> cb) {
        subscribe(server().checkIdentity(identityInfo), new Once<Result<UserListInfo>>() {
            @Override
            void onValue(Result<UserListInfo> result) {
                // A successful check reports whether any user exists for the identity; null data,
                // a null list or an empty list all mean false.
                if (result.isOk()) {
                    UserListInfo users = result.getData();
                    boolean exist = users != null && users.users != null && !users.users.isEmpty();
                    cb.call(0, Response.fromData(RspCode.CHECK_IDENTITY_OK, Boolean.valueOf(exist)));
                } else {
                    // The server code is folded in as CHECK_IDENTITY_FAILED * 1000 + code. code %
                    // 1000 recovers it when it lies between 0 and 999.
                    cb.call(1, Response.<Boolean>fromData(RspCode.CHECK_IDENTITY_FAILED * 1000 + result.getCode(), result.getInfo(), null));
                }
            }

            @Override
            void onFail(Throwable e) {
                cb.call(1, Response.<Boolean>fromThrowable(RspCode.CHECK_IDENTITY_FAILED, e));
            }
        });
    }

    @Override
    public void resetPassword(String mobile, String smsCode, String newPwd, final Callback<LoginInfo> cb) {
        subscribe(server().resetPassword(mobile, smsCode, newPwd).map(new Func1<Result<ResetPwdInfo>, ResetPwdInfo>() {
            @Override
            public ResetPwdInfo call(Result<ResetPwdInfo> result) {
                if (!result.isOk() || result.getData() == null) {
                    throw new ResetPwdError(result);
                }
                // Runs inside map on the request's thread and removes the locally saved password
                // of the user whose password was reset.
                AloneLoginDataManager.get().cleanPwd(result.getData().userId);
                return result.getData();
            }
        }), new Once<ResetPwdInfo>() {
            @Override
            void onValue(ResetPwdInfo info) {
                // No login is performed; the response data is null.
                cb.call(0, Response.<LoginInfo>fromData(RspCode.RESET_PWD_OK, null));
            }

            @Override
            void onFail(Throwable e) {
                cb.call(1, Response.<LoginInfo>fromThrowable(RspCode.RESET_PWD_FAILED, e));
            }
        });
    }
    //endregion

    //region === 绑定
    @Override
    public void bindSns(String snsType, final IdentityInfo identity, final Callback<LoginInfo> cb) {
        if (needLogin(cb, RspCode.BIND_SNS_FAILED, "绑定账号")) {
            return;
        }
        // uid is snsType when that is non-empty, otherwise the current user's id; it is sent with
        // the current token.
        final String uid = TextUtils.isEmpty(snsType) ? AloneLoginStatus.get().getUid() : snsType;
        // Depends on the needLogin check above having confirmed a current user.
        final TokenInfo current = storedToken(AloneLoginStatus.get().getToken(), AloneLoginStatus.get().getLoginInfo().loginType);
        subscribeLogin(server().bindSns(uid, current.token, identity)
                .flatMap(new Func1<Result<Void>, Observable<LoginInfo>>() {
                    @Override
                    public Observable<LoginInfo> call(Result<Void> result) {
                        if (!result.isOk()) {
                            return Observable.error(new BindSnsError(uid, identity, result));
                        }
                        // After binding, the same current token reloads the user info, so the
                        // record is saved and republished. stored is false, so this token is never
                        // passed to cleanToken even if the reload fails.
                        return loginByToken(current, null, false);
                    }
                }), RspCode.BIND_SNS_OK, RspCode.BIND_SNS_FAILED, cb);
    }
    //endregion

    //region === 本地账号
    @Override
    public void getLoginData(boolean refresh, final Callback<String> cb) {
        // With refresh on, nobody logged in and a saved token present, auto-login is tried first
        // without guest fallback. The method then calls itself with refresh true only if that
        // login succeeded. The recursion ends there because success makes isLogin true, and
        // failure passes refresh as false.
        if (refresh && !AloneLoginStatus.get().isLogin() && hasStoredToken()) {
            subscribeLogin(storedLogin(false), RspCode.SUCCESS, RspCode.FAILED, new Callback<LoginInfo>() {
                @Override
                public void call(int code, Response<LoginInfo> response) {
                    getLoginData(code == 0, cb);
                }
            });
            return;
        }
        // Default path: local data only.
        Observable<String> data = AloneLoginDataManager.get().getLoginData(false);
        if (refresh && AloneLoginStatus.get().isLogin()) {
            // When logged in, the server list is refreshed first. A refresh failure is logged and
            // replaced by null, so the local data is still returned.
            data = refreshUsers().onErrorReturn(new Func1<Throwable, UserListInfo>() {
                @Override
                public UserListInfo call(Throwable e) {
                    SDKLog.e("refresh user list failed : " + e.getMessage(), e);
                    return null;
                }
            }).flatMap(new Func1<UserListInfo, Observable<String>>() {
                @Override
                public Observable<String> call(UserListInfo users) {
                    return AloneLoginDataManager.get().getLoginData(false);
                }
            });
        }
        answer(data, RspCode.GET_DATA_OK, RspCode.GET_DATA_FAILED, cb);
    }

    private static boolean hasStoredToken() {
        // Both reads block the calling thread. The checks mirror storedLogin, so getLoginData only
        // tries auto-login when storedLogin would find a token.
        AloneLoginDataWrapper last = AloneLoginDataManager.get().getLast().toBlocking().first();
        if (last != AloneLoginDataWrapper.EMPTY && !TextUtils.isEmpty(last.getToken())) {
            return true;
        }
        SharedLoginDataWrapper shared = AloneLoginDataManager.get().getSharedLast().toBlocking().first();
        return shared != SharedLoginDataWrapper.EMPTY && !TextUtils.isEmpty(shared.getToken());
    }

    /**
     * 只读本机记录；刷新需要网络，请用 getLoginData。
     */
    @Override
    public String getLoginDataSync(boolean refresh) {
        return AloneLoginDataManager.get().getLoginDataSync(false);
    }

    @Override
    public void removeLoginData(String openId, Callback<Void> cb) {
        // The store itself returns a Result, so answerResult chooses the ok or failed code from
        // it.
        answerResult(AloneLoginDataManager.get().removeLoginData(openId), RspCode.REMOVE_DATA_OK, RspCode.REMOVE_DATA_FAILED, cb);
    }

    @Override
    public void refreshUserInfo(Callback<UserListInfo> cb) {
        if (needLogin(cb, RspCode.GET_DATA_FAILED, "刷新用户信息")) {
            return;
        }
        // The caller receives the server's user list after refreshUsers has updated the local
        // phones.
        answer(refreshUsers(), RspCode.GET_DATA_OK, RspCode.GET_DATA_FAILED, cb);
    }

    /**
     * 从服务器取当前账号同一手机号下的用户，更新本机已有的记录。
     */
    private Observable<UserListInfo> refreshUsers() {
        // Needs a current user because it reads getLoginInfo(); getLoginData checks isLogin and
        // refreshUserInfo checks needLogin before calling it.
        final TokenInfo tokenInfo = storedToken(AloneLoginStatus.get().getToken(), AloneLoginStatus.get().getLoginInfo().loginType);
        return server().getUserList(tokenInfo.token).map(new Func1<Result<UserListInfo>, UserListInfo>() {
            @Override
            public UserListInfo call(final Result<UserListInfo> result) {
                if (!result.isOk() || result.getData() == null) {
                    throw new TokenUserListError(result, tokenInfo);
                }
                final List<LoginInfo> users = result.getData().users;
                // A null users list counts as saved without opening a transaction; otherwise the
                // transaction runs and its success flag decides.
                boolean saved = users == null || AloneLoginDataManager.get().execTransactionBlocking(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        for (LoginInfo user : users) {
                            AloneLoginData data = realm.where(AloneLoginData.class).equalTo("id", user.userId).findFirst();
                            // Only records already on this device get the phone update; users
                            // unknown locally are not added.
                            if (data != null) {
                                data.setPhone(user.mobile == null ? "" : user.mobile);
                                realm.copyToRealmOrUpdate(data);
                            }
                        }
                    }
                });
                // A failed local write turns the whole refresh into SyncUserListError even though
                // the server call succeeded.
                if (!saved) {
                    throw new SyncUserListError(result, tokenInfo);
                }
                return result.getData();
            }
        });
    }
    //endregion

    //region === 支付
    @Override
    public void pay(final PayReq req, final Callback<String> cb) {
        if (needLogin(cb, RspCode.PAY_FAILED, "支付")) {
            return;
        }
        // Captured once, so createOrder and the parameters attached to OrderError use the same
        // token.
        final String token = AloneLoginStatus.get().getToken();
        subscribe(server().createOrder(token, req).flatMap(new Func1<Result<OrderInfo>, Observable<PayResult>>() {
            @Override
            public Observable<PayResult> call(Result<OrderInfo> result) {
                if (!result.isOk() || result.getData() == null) {
                    return Observable.error(new OrderError(result, server().orderParams(token, req)));
                }
                OrderInfo order = result.getData();
                // The plugin payment for the order's chargeType is subscribed on the io scheduler;
                // its result still reaches the callback on the main thread through subscribe.
                return invoker().payByType(order.chargeType, order).subscribeOn(Schedulers.io());
            }
        }), new Once<PayResult>() {
            @Override
            void onValue(PayResult result) {
                // The response data is the order id from the pay result.
                cb.call(0, Response.fromData(RspCode.PAY_SUCCESS, result.orderId));
            }

            @Override
            void onFail(Throwable e) {
                // PayCancel is reported with code 2 and PAY_CANCEL, and the cancelled order's id
                // stays as data; any other error is a failure.
                if (e instanceof PayCancel) {
                    cb.call(2, Response.<String>fromData(RspCode.PAY_CANCEL, e.getMessage(), ((PayCancel) e).orderId()));
                } else {
                    cb.call(1, Response.<String>fromThrowable(RspCode.PAY_FAILED, e));
                }
            }
        });
    }

    @Override
    public void consume(final PayReq req, final Callback<String> cb) {
        if (needLogin(cb, RspCode.CONSUME_FAILED, "消耗")) {
            return;
        }
        // Only req.orderId is sent, together with the current token.
        subscribe(server().consume(AloneLoginStatus.get().getToken(), req.orderId), new Once<Result<Void>>() {
            @Override
            void onValue(Result<Void> result) {
                if (result.isOk()) {
                    cb.call(0, Response.fromData(RspCode.CONSUME_SUCCESS, req.orderId));
                } else {
                    // As in checkIdentity, the server code is folded in as CONSUME_FAILED * 1000 +
                    // code, and the order id is still returned as data.
                    cb.call(1, Response.fromData(RspCode.CONSUME_FAILED * 1000 + result.getCode(), result.getInfo(), req.orderId));
                }
            }

            @Override
            void onFail(Throwable e) {
                cb.call(1, Response.<String>fromThrowable(RspCode.CONSUME_FAILED, e));
            }
        });
    }
    //endregion

    //region === 头像
    @Override
    public void uploadAvatar(String filePath, Callback<LoginInfo> cb) {
        if (needLogin(cb, RspCode.SET_AVATAR_FAILED, "上传头像")) {
            return;
        }
        // An empty path, a missing file or a directory is rejected up front with
        // AloneIllegalError, and no request is sent.
        File file = TextUtils.isEmpty(filePath) ? null : new File(filePath);
        if (file == null || !file.isFile()) {
            cb.call(1, Response.<LoginInfo>fromThrowable(RspCode.SET_AVATAR_FAILED, new AloneIllegalError("头像文件不存在：" + filePath)));
            return;
        }
        avatar(server().uploadAvatar(AloneLoginStatus.get().getToken(), file), cb);
    }

    @Override
    public void setAvatar(String gameInfo, Callback<LoginInfo> cb) {
        if (needLogin(cb, RspCode.SET_AVATAR_FAILED, "设置头像")) {
            return;
        }
        avatar(server().setAvatar(AloneLoginStatus.get().getToken(), gameInfo), cb);
    }

    private void avatar(Observable<Result<LoginInfo>> request, final Callback<LoginInfo> cb) {
        // The current user is captured before the request so its token and login type can be
        // copied onto the returned info. That info then becomes the current user.
        final LoginInfo current = AloneLoginStatus.get().getLoginInfo();
        subscribe(request, new Once<Result<LoginInfo>>() {
            @Override
            void onValue(Result<LoginInfo> result) {
                if (result.isOk() && result.getData() != null) {
                    LoginInfo info = result.getData();
                    info.token = current.token;
                    info.loginType = current.loginType;
                    AloneLoginStatus.get().set(info);
                    cb.call(0, Response.fromData(RspCode.SET_AVATAR_OK, info));
                } else {
                    // fromResult carries the server code and message for a non-ok result or one
                    // without data.
                    cb.call(1, Response.fromResult(RspCode.SET_AVATAR_FAILED, result));
                }
            }

            @Override
            void onFail(Throwable e) {
                cb.call(1, Response.<LoginInfo>fromThrowable(RspCode.SET_AVATAR_FAILED, e));
            }
        });
    }
    //endregion

    //region === 第三方
    @Override
    public void getSnsUserInfo(String sns, Callback<HashMap<String, String>> cb) {
        answer(invoker().getUserInfo(sns), RspCode.GET_SNS_USERINFO_OK, RspCode.GET_SNS_USERINFO_FAILED, cb);
    }

    @Override
    public void shareUrl(ShareData shareData, Callback<String> cb) {
        // The type inside ShareData picks the plugin share channel; sharePic uses the same
        // dispatch.
        share(invoker().shareUrlByType(shareData.type, shareData), cb);
    }

    @Override
    public void sharePic(ShareData shareData, Callback<String> cb) {
        share(invoker().sharePicByType(shareData.type, shareData), cb);
    }

    private void share(Observable<ShareResult> share, final Callback<String> cb) {
        subscribe(share, new Once<ShareResult>() {
            @Override
            void onValue(ShareResult result) {
                // A null result or a false status counts as an incomplete share and goes through
                // onFail, so it gets the same SHATE_FAILED response.
                if (result != null && result.status) {
                    cb.call(0, Response.fromData(RspCode.SHATE_OK, result.type));
                } else {
                    onFail(new ShareError("分享未完成"));
                }
            }

            @Override
            void onFail(Throwable e) {
                cb.call(1, Response.<String>fromThrowable(RspCode.SHATE_FAILED, e));
            }
        });
    }
    //endregion

    /**
     * 结果为 okCode 和数据，失败为 failCode 和异常的提示。
     */
    private static <T> void answer(Observable<T> observable, final int okCode, final int failCode, final Callback<T> cb) {
        // Used where the observable's value is itself the answer, with no Result to inspect.
        subscribe(observable, new Once<T>() {
            @Override
            void onValue(T value) {
                cb.call(0, Response.fromData(okCode, value));
            }

            @Override
            void onFail(Throwable e) {
                cb.call(1, Response.<T>fromThrowable(failCode, e));
            }
        });
    }

    /**
     * 服务器或本机的 Result：成功为 okCode，失败为 failCode 加上 Result 的 code（Response.fromResult）。
     */
    private static void answerResult(Observable<Result<Void>> observable, final int okCode, final int failCode, final Callback<Void> cb) {
        subscribe(observable, new Once<Result<Void>>() {
            @Override
            void onValue(Result<Void> result) {
                // isOk picks both the callback code, 0 or 1, and which of okCode or failCode goes
                // into the response.
                cb.call(result.isOk() ? 0 : 1, Response.fromResult(result.isOk() ? okCode : failCode, result));
            }

            @Override
            void onFail(Throwable e) {
                cb.call(1, Response.<Void>fromThrowable(failCode, e));
            }
        });
    }

    /**
     * 在主线程接收结果。
     */
    private static <T> void subscribe(Observable<T> observable, Once<T> subscriber) {
        // Only delivery moves to the main thread; the work runs on whatever scheduler the source
        // observable uses.
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * 只回调一次：第一个结果、错误（取出包在 RuntimeException 中的 sdk 异常），或没有结果就结束。
     */
    private abstract static class Once<T> extends Subscriber<T> {
        /**
         * Not volatile: observeOn delivers every signal serially on the main thread.
         */
        private boolean done;

        abstract void onValue(T value);

        abstract void onFail(Throwable e);

        @Override
        public void onNext(T value) {
            // Later values are ignored, so a multi-value source answers with its first value only.
            if (!done) {
                done = true;
                onValue(value);
            }
        }

        @Override
        public void onError(Throwable e) {
            if (!done) {
                done = true;
                Throwable cause = e;
                // Walks the cause chain to the first AloneError, since RxJava can wrap exceptions
                // thrown in map or flatMap. If none is found, the original throwable is reported.
                // Example: a RuntimeException caused by TokenError is reported as the TokenError.
                while (!(cause instanceof AloneError) && cause.getCause() != null) {
                    cause = cause.getCause();
                }
                onFail(cause instanceof AloneError ? cause : e);
            } else {
                // Reached when an error arrives after a value, for example when a callback throws
                // inside onValue and RxJava's safe subscriber routes that exception to onError. It
                // is only logged, so the caller is never answered twice.
                SDKLog.e("callback failed : " + e.getMessage(), e);
            }
        }

        @Override
        public void onCompleted() {
            // Completion without a value, as in storedLogin's empty branch, becomes a failure, so
            // a source that completes never leaves the caller unanswered.
            if (!done) {
                done = true;
                onFail(new AloneRuntimeError("no response"));
            }
        }
    }

    /**
     * Holder class: the JVM initializes it, creating INS, on the first access from get(), and
     * class initialization makes that thread-safe.
     */
    private static final class CREATOR {
        private static final AloneApiImpl INS = new AloneApiImpl();
    }
}
