/*
 * Delays uploading a push token until a user id is available. tryToFeedToken polls the login uid
 * every 10 seconds, starting at once. The first tick with a usable uid, or the first past the
 * attempt limit, calls feedPushToken, which sends the token with the auth code and app identifiers
 * and logs the returned code. index is the tick counter, advanced in onNext and read by the
 * takeUntil predicate.
 */
package com.alritra.alonesdk.internal.notify;

import android.text.TextUtils;

import com.alritra.alonesdk.internal.config.Configs;
import com.alritra.alonesdk.internal.data.server.ApiHelper;
import com.alritra.alonesdk.internal.login.AloneLoginStatus;
import com.alritra.gamesdk.util.SDKLog;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class TokenSubmit {
    /**
     * Tick counter shared by the takeUntil predicate and onNext; it is reset to 1 on each
     * tryToFeedToken call.
     */
    private int index = 1;

    /*
    * 获取到token之后执行：
    * 每10s检查一次登录uid，获取到有效uid或检查次数超过18次后提交token到服务器，并终止任务
    * */
    void tryToFeedToken(final String token, final String pushType, final String accessId) {
        // Without a token or a type, nothing is polled or sent.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(pushType)) {
            return;
        }
        SDKLog.i("try to feed " + pushType + "'s push token");
        index = 1;
        // interval emits on RxJava's computation scheduler, so the uid check and the subscriber
        // run off the calling thread.
        Observable.interval(0, 10, TimeUnit.SECONDS)
                .flatMap(new Func1<Long, Observable<String>>() {
                    @Override
                    public Observable<String> call(Long aLong) {
                        String uid = AloneLoginStatus.get().getUid();
                        return Observable.just(uid);
                    }
                }).takeUntil(new Func1<String, Boolean>() {
            @Override
            public Boolean call(String s) {
                // A uid counts only when it is non-empty and not "0". Checking every 10 s, the
                // index limit is reached after about 18 ticks, roughly three minutes.
                if (((!TextUtils.isEmpty(s)) && (!s.equals("0"))) || (index > 18)) {
                    // When the limit is reached without a usable uid, s may be empty or "0". Empty
                    // sends nothing, while "0" passes feedPushToken's guard and is sent as the
                    // userId.
                    feedPushToken(token, pushType, accessId, s);
                }
                // Uses the same condition as above, so the token is sent at most once per call;
                // returning true completes the stream and stops the interval.
                return (!TextUtils.isEmpty(s)) && (!s.equals("0")) || (index > 18);
            }
        }).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                SDKLog.e(e.getMessage(), e);
            }

            @Override
            public void onNext(String s) {
                // Post-increment logs the current value and then advances the counter that the
                // limit check reads.
                SDKLog.i("tryToFeedToken index " + index++);

            }
        });

    }

    /**
     * The upload is skipped, with no retry, when the uid or the auth code is empty.
     */
    private void feedPushToken(String token, String pushType, String accessId, String uid) {
        if (TextUtils.isEmpty(uid))
            return;

        String authCode = AloneLoginStatus.get().getAuthCode();
        if (TextUtils.isEmpty(authCode)) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("type", pushType);
        params.put("authorCode", authCode);
        params.put("token", token);
        params.put("userId", uid);
        params.put("clientId", Configs.pkg().getClientId());
        params.put("package", Configs.device().getPackageName());
        params.put("accessId", accessId);
        params.put("appId", Configs.pkg().getAppId());
        // The configured server is used as a plain prefix, so it needs a trailing slash for the
        // path to join correctly.
        String server = Configs.pkg().getServer() + "open/v3/push/submitPushToken";

        ApiHelper.get().getJSON(server, params, true)
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        SDKLog.e(e.getMessage(), e);
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        // Only a result code of "0" counts as success. A result with no code, or a
                        // response with no result, is not logged at all.
                        JSONObject result = jsonObject.optJSONObject("result");
                        if (result != null) {
                            if (result.has("code")) {
                                String code = result.optString("code");
                                if (!TextUtils.isEmpty(code) && code.equals("0")) {
                                    SDKLog.i("feed push token success");
                                } else {
                                    SDKLog.e("feed push token failed. code:[" + code + "]");
                                }
                            }

                        }
                    }
                });

    }
}
