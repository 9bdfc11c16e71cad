/*
 * Dispatches SDK requests by type name: each login, user info, pay, share or exit call looks up
 * the matching SDK in its registry and delegates to it. When no SDK is found, the Observable
 * methods return an Observable that signals a typed error, while the exit methods only log. Login
 * runs in two steps, identity then token, and a successful token is stamped with the login type
 * and an auto flag. init subscribes to activity lifecycle events on RxBus and fans each one out to
 * every SDK in the matching registry.
 */
package com.alritra.alonesdk.internal.event.invoker;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.alritra.alonesdk.internal.data.info.OrderInfo;
import com.alritra.alonesdk.internal.data.info.TokenInfo;
import com.alritra.alonesdk.internal.data.server.Result;
import com.alritra.alonesdk.internal.event.RxBus;
import com.alritra.alonesdk.internal.event.ShareData;
import com.alritra.alonesdk.internal.event.UnSafeEvent;
import com.alritra.alonesdk.internal.exception.LoginTypeError;
import com.alritra.alonesdk.internal.exception.PayTypeError;
import com.alritra.alonesdk.internal.exception.ShareTypeError;
import com.alritra.alonesdk.internal.login.LoginUtil;
import com.alritra.alonesdk.internal.pay.PayResult;
import com.alritra.alonesdk.internal.share.weChat.ShareResult;
import com.alritra.alonesdk.login.IdentityInfo;
import com.alritra.gamecenter.android.thirdSDK.SDKDestroy;
import com.alritra.gamecenter.android.thirdSDK.SDKExit;
import com.alritra.gamecenter.android.thirdSDK.SDKLife;
import com.alritra.gamecenter.android.thirdSDK.SDKLifeMore;
import com.alritra.gamecenter.android.thirdSDK.SDKLogin;
import com.alritra.gamecenter.android.thirdSDK.SDKPay;
import com.alritra.gamecenter.android.thirdSDK.SDKShare;
import com.alritra.gamecenter.android.thirdSDK.SDKUserInfo;
import com.alritra.gamecenter.android.thirdSDK.manager.DestroySDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.ExitSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.LifeMoreSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.LifeSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.LoginSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.PaySDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.ShareSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.UserInfoSDKs;
import com.alritra.gamesdk.util.SDKLog;

import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Keeps no fields, so every call looks the SDK up in its registry again.
 */
public class SdkInvoker {
    @NonNull
    /*package*/ Observable<IdentityInfo> getIdentity(String loginType) {
        return getIdentity(loginType, null);
    }

    @NonNull
    public Observable<IdentityInfo> getIdentity(String loginType, final HashMap<String, String> extras) {
        SDKLog.i("invoke login sdk getIdentity " + loginType+"\t"+(extras == null ? "" : extras.toString()));
        final SDKLogin login = LoginSDKs.get().getSDK(loginType);
        if (login == null) {
            SDKLog.i("query login sdk failed");
            return Observable.<IdentityInfo>error(new LoginTypeError(loginType));
        }
        return login.getIdentity(loginType, extras);
    }

    @NonNull
    public Observable<Result<TokenInfo>> getToken(@NonNull final IdentityInfo identityInfo) {
        SDKLog.i("invoke login sdk getToken " + identityInfo.type + "\t"+identityInfo.indentity+"\t"+(identityInfo.extras == null ? "" : identityInfo.extras.toString()));
        final SDKLogin login = LoginSDKs.get().getSDK(identityInfo.type);
        if (login == null) {
            SDKLog.i("query login sdk failed");
            return Observable.<Result<TokenInfo>>error(new LoginTypeError(identityInfo.type));
        }
        return this.getToken(identityInfo, login, identityInfo.extras);
    }

    @NonNull
    public Observable<Result<TokenInfo>> loginByType(String loginType, final HashMap<String, String> extra) {
        SDKLog.i("invoke login sdk loginByType " + loginType+"\t"+(extra == null ? "" : extra.toString()));
        final SDKLogin login = LoginSDKs.get().getSDK(loginType);
        if (login == null) {
            SDKLog.i("query login sdk failed");
            return Observable.<Result<TokenInfo>>error(new LoginTypeError(loginType));
        }
        // The token request starts only after getIdentity emits, once for each identity it emits.
        // An identity error ends the chain without any token request.
        return login
                .getIdentity(loginType, extra)
                .flatMap(new Func1<IdentityInfo, Observable<Result<TokenInfo>>>() {
                    @Override
                    public Observable<Result<TokenInfo>> call(IdentityInfo identityInfo) {
                        // Passes the caller's extra, not identityInfo.extras, which differs from
                        // the public getToken.
                        return getToken(identityInfo, login, extra);
                    }
                })
            ;
    }

    private Observable<Result<TokenInfo>> getToken(
        @NonNull final IdentityInfo identityInfo,
        @NonNull final SDKLogin login,
        final HashMap<String, String> extra) {
        return login
            .getToken(identityInfo, extra)
            .map(new Func1<Result<TokenInfo>, Result<TokenInfo>>() {
                @Override
                public Result<TokenInfo> call(Result<TokenInfo> tokenInfoResult) {
                    // Only a successful result with data is stamped. A failed or empty result
                    // passes through unchanged. type comes from the identity, and auto is taken
                    // from extra by LoginUtil.getExtraAuto.
                    if(tokenInfoResult.getData() != null && tokenInfoResult.isOk()){
                        tokenInfoResult.getData().type = identityInfo.type;
                        tokenInfoResult.getData().auto = LoginUtil.getExtraAuto(extra);
                    }
                    return tokenInfoResult;
                }
            });
    }

    /**
     * An unknown type also errors with LoginTypeError.
     */
    public Observable<HashMap<String, String>> getUserInfo(String userInfoSDK) {
        SDKUserInfo sdkUserInfo = UserInfoSDKs.get().getSDK(userInfoSDK);
        if (sdkUserInfo == null) {
            SDKLog.i("query userInfo sdk failed");
            return Observable.error(new LoginTypeError(userInfoSDK));
        } else {
            // This is the only lookup here that sets threads: the SDK's work is subscribed on the
            // computation scheduler and results are delivered on the Android main thread. The
            // other methods return the SDK's Observable as is.
            return sdkUserInfo.getUserInfo(userInfoSDK)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                ;
        }
    }

    /**
     * An unknown payType is logged and errors with PayTypeError.
     */
    public Observable<HashMap<String, String>> getPayInfo(String payType) {
        SDKPay paySDK = PaySDKs.get().getSDK(payType);
        if (paySDK == null) {
            SDKLog.i("query pay sdk failed [" + payType + "]");
            return Observable.error(new PayTypeError(payType));
        } else {
            return paySDK.getPayInfo(payType);
        }
    }

    @NonNull
    public Observable<PayResult> payByType(String payType, OrderInfo orderInfo) {
        SDKPay paySDK = PaySDKs.get().getSDK(payType);
        if (paySDK == null) {
            SDKLog.i("query pay sdk failed [" + payType + "]");
            return Observable.error(new PayTypeError(payType));
        } else {
            return paySDK.pay(payType, orderInfo);
        }
    }

    /**
     * An unknown type errors with ShareTypeError and, unlike the pay lookups, nothing is logged.
     */
    public Observable<ShareResult> shareUrlByType(String type, ShareData shareData) {
        SDKShare shareByType = ShareSDKs.get().getSDK(type);

        return shareByType == null ? Observable.<ShareResult>error(new ShareTypeError(type))
            : shareByType
                .shareUrl(shareData);
    }

    public Observable<ShareResult> sharePicByType(String type, ShareData shareData) {
        SDKShare shareByType = ShareSDKs.get().getSDK(type);

        return shareByType == null ? Observable.<ShareResult>error(new ShareTypeError(type))
            : shareByType
                .sharePic(shareData);
    }

    /**
     * Returns nothing: a missing SDK is only logged as an error, so the caller gets no signal of
     * failure.
     */
    public void exitGame(String type) {
        SDKExit exitSDK = ExitSDKs.get().getSDK(type);
        if (exitSDK == null) {
            SDKLog.e("未找到对应的SDK，请确认sdkName");
        } else {
            exitSDK.exitGame();
        }

    }

    /**
     * Uses the same ExitSDKs registry and lookup as exitGame.
     */
    public void logoutAccount(String type) {
        SDKExit exitSDK = ExitSDKs.get().getSDK(type);
        if (exitSDK == null) {
            SDKLog.e("未找到对应的SDK，请确认sdkName");
        } else {
            exitSDK.logoutAccount();
        }
    }

    // Forwards activity lifecycle events from the bus to the third-party SDKs
    public void init() {
        // Each call to init adds a fresh set of subscribers, so calling it twice forwards every
        // event twice. If ActivityInjectorImpl published a name first, its ReplaySubject replays
        // earlier values to these subscribers; if init runs first, a PublishSubject is created and
        // only later events arrive. An exception thrown in onNext is routed by RxJava to onError,
        // which only logs, and that subscription then ends.
        RxBus.get().subscribe(new UnSafeEvent<Activity>("ON_ACT_DESTROY") {
            @Override
            public void onNext(Activity activity) {
                callOnActivityDestory(activity);
            }

        });
        RxBus.get().subscribe(new UnSafeEvent<Activity>("ON_ACT_PAUSE") {
            @Override
            public void onNext(Activity activity) {

                callOnPause(activity);
            }

        });
        // The restart, stop and start callbacks of SDKLifeMore take no activity, so the activity
        // published with these events is dropped.
        RxBus.get().subscribe(new UnSafeEvent<Activity>("ON_ACT_RESTART") {
            @Override
            public void onNext(Activity activity) {

                callOnRestart();
            }

        });
        RxBus.get().subscribe(new UnSafeEvent<Activity>("ON_ACT_STOP") {
            @Override
            public void onNext(Activity activity) {

                callOnStop();
            }

        });
        RxBus.get().subscribe(new UnSafeEvent<Activity>("ON_ACT_START") {
            @Override
            public void onNext(Activity activity) {

                callOnStart();
            }

        });
        // ON_NEW_INTENT carries the Intent rather than the activity.
        RxBus.get().subscribe(new UnSafeEvent<Intent>("ON_NEW_INTENT") {
            @Override
            public void onNext(Intent intent) {

                callOnNewIntent(intent);
            }

        });
        RxBus.get().subscribe(new UnSafeEvent<Activity>("ON_ACT_RESUME") {
            @Override
            public void onNext(Activity activity) {

                callOnResume(activity);
            }

        });
        // Receives the ActivityResult built by ActivityInjectorImpl.onResult and passes it through
        // whole.
        RxBus.get().subscribe(new UnSafeEvent<SDKLife.ActivityResult>("ON_ACT_RESULT") {
            @Override
            public void onNext(SDKLife.ActivityResult activityResult) {

                callOnActivityResult(activityResult);
            }

        });
    }

    /**
     * A null list means there are no SDKs. Elements are called in list order without a null check,
     * and an exception from one stops the rest for this event.
     */
    private void callOnNewIntent(Intent intent) {
        List<SDKLifeMore> allSDK = LifeMoreSDKs.get().getAll();
        if (allSDK != null && allSDK.size() > 0) {
            for (SDKLifeMore tp : allSDK
                ) {
                tp.onNewIntent(intent);
            }
        }
    }

    /**
     * Same pattern as callOnNewIntent over LifeMoreSDKs.
     */
    private void callOnStart() {
        List<SDKLifeMore> allSDK = LifeMoreSDKs.get().getAll();
        if (allSDK != null && allSDK.size() > 0) {
            for (SDKLifeMore tp : allSDK
                ) {
                tp.onStart();
            }
        }
    }

    private void callOnStop() {
        List<SDKLifeMore> allSDK = LifeMoreSDKs.get().getAll();
        if (allSDK != null && allSDK.size() > 0) {
            for (SDKLifeMore tp : allSDK
                ) {
                tp.onStop();
            }
        }
    }

    private void callOnRestart() {
        List<SDKLifeMore> allSDK = LifeMoreSDKs.get().getAll();
        if (allSDK != null && allSDK.size() > 0) {
            for (SDKLifeMore tp : allSDK
                ) {
                tp.onRestart();
            }
        }

    }

    /**
     * Destroy uses its own DestroySDKs registry and skips null entries. An exception from one SDK
     * still stops the rest.
     */
    private void callOnActivityDestory(Activity activity) {
        List<SDKDestroy> allSDK = DestroySDKs.get().getAll();
        if (allSDK != null) {
            for (SDKDestroy third : allSDK
                ) {
                if(third != null)
                    third.onActivityDestroy(activity);
            }
        }

    }

    /**
     * Result, resume and pause go to the LifeSDKs registry and skip null entries, unlike the
     * LifeMoreSDKs loops above.
     */
    private void callOnActivityResult(SDKLife.ActivityResult activityResult) {
        List<SDKLife> allSDK = LifeSDKs.get().getAll();
        if (allSDK != null) {
            for (SDKLife third : allSDK
                ) {
                if(third != null)
                    third.onActivityResult(activityResult);
            }
        }
    }

    /**
     * Each SDK in LifeSDKs receives the resumed activity, in list order.
     */
    private void callOnResume(Activity activity) {
        List<SDKLife> allSDK = LifeSDKs.get().getAll();
        if (allSDK != null) {
            for (SDKLife third : allSDK
                ) {
                if(third != null)
                    third.onResume(activity);
            }
        }

    }

    /**
     * Mirrors callOnResume for the pause event.
     */
    private void callOnPause(Activity activity) {
        List<SDKLife> allSDK = LifeSDKs.get().getAll();
        if (allSDK != null) {
            for (SDKLife third : allSDK
                ) {
                if(third != null)
                    third.onPause(activity);
            }
        }

    }
}
