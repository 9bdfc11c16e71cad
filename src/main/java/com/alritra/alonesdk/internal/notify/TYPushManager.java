/*
 * Process-wide singleton that connects push delivery to the host app. An incoming message goes
 * straight to the registered callback; if none is set yet, it is persisted through
 * TyNotifyReceiver and replayed when setListener runs, after which the stored copy is cleared. It
 * also reports notification actions to a log server with client, game and user ids. It records app
 * version changes and push tokens in a private preferences file and hands token upload to a new
 * TokenSubmit. start only publishes the application context on RxBus under "PUSH_START".
 */
package com.alritra.alonesdk.internal.notify;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alritra.alonesdk.Callback;
import com.alritra.alonesdk.Response;
import com.alritra.alonesdk.RspCode;
import com.alritra.alonesdk.internal.config.Configs;
import com.alritra.alonesdk.internal.data.server.ApiHelper;
import com.alritra.alonesdk.internal.event.RxBus;
import com.alritra.alonesdk.internal.login.AloneLoginStatus;
import com.alritra.alonesdk.internal.notify.model.PushMessage;
import com.alritra.alonesdk.push.PushService;
import com.alritra.gamesdk.util.SDKLog;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import rx.Subscriber;

/**
 * Push 在应用中存在位置： 在应用中注册
 */

public class TYPushManager implements PushService {
    public static final String ACTION_CLICK = "click";//通知栏 点击
    public static final String ACTION_DELETE = "delete";//通知栏 删除
    public static final String ACTION_RECEIVE = "receive";//通知栏 收到
    public static final String ACTION_ENTER = "enter";//通知栏 进入app
    public static final String NOTIFICATION_ACTION_CLICK = "android.intent.action.alritra.notify.click";
    public static final String NOTIFICATION_ACTION_DELETE = "android.intent.action.alritra.notify.delete";
    /**
     * Preferences file shared by checkNeedStartWork (key push.appver) and savePushToken (keys
     * push.token.<type>).
     */
    private static final String PUSH_CONF_FILE = "com.alritra.sdk";
    private static final String FEED_SERVER = "http://client-log.game-vendor.example/clog/report";
    public static final String PUSH_SERVER = "http://push.bi.push-vendor.example/";

    /**
     * Stays null until setListener runs; onReceivePushMsg uses this null check to choose between
     * persisting a message and calling back.
     */
    private Callback<PushMessage> callback = null;
    private PushMessage msg;

    private TYPushManager() {
    }

    /**
     * The holder class is initialized on the first call, so the instance is created lazily and
     * only once.
     */
    public static TYPushManager get() {
        return CREATOR.INS;
    }

    /**
     * 用以启动应用内Push Service
     */
    public void start(Context context) {
        Context appCtx = context.getApplicationContext();
        // The application context is published rather than the caller's, so bus subscribers do not
        // keep an Activity alive.
        RxBus.get().publish("PUSH_START", appCtx);
    }

    /**
     * An empty id is only logged. A non-empty id is sent with the action as eventid and the id as
     * param1.
     */
    public void feedback(String typushid, String action) {
        if (!TextUtils.isEmpty(typushid)) {
            SDKLog.i("log feed back action:[" + action + "]\ttypushid:[" + typushid + "]");
            feedBack(action, typushid);
        } else {
            SDKLog.i("typushid is empty");
        }
    }

    private void feedBack(final String eventId, final String param) {
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("eventid", eventId);
        pairs.put("param1", param);

        pairs.put("clientid", Configs.pkg().getClientId());
        pairs.put("gameid", Configs.string().getGameId());
        pairs.put("userid", AloneLoginStatus.get().getUid());
        // Fire-and-forget: errors are only logged, success is logged only when result.ok is "1",
        // and no caller learns the outcome.
        ApiHelper.get().getJSON(FEED_SERVER, pairs).subscribe(new Subscriber<JSONObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                SDKLog.e(e.getLocalizedMessage(), e);
            }

            @Override
            public void onNext(JSONObject jsonObject) {

                SDKLog.i((jsonObject != null) ? jsonObject.toString() : "feed back log json is empty");
                if (jsonObject != null && jsonObject.optJSONObject("result") != null) {
                    JSONObject ret = jsonObject.optJSONObject("result");
                    // optString returns "" for a missing key, so this equals call cannot throw.
                    if (ret.optString("ok").equals("1")) {
                        SDKLog.i("feed back log success!");
                    }
                }
            }
        });
    }

    /**
     * 首次启动和版本变化检测
     *
     * @return true 版本有变化（已记录新版本），false 无变化
     */
    public static boolean checkNeedStartWork(Context ctx) {
        // Example: stored "1.2" and current "1.3" writes "1.3" and returns true, and the next call
        // returns false. On the first run the stored default "" differs, so it returns true.
        SharedPreferences pref = ctx.getSharedPreferences(PUSH_CONF_FILE, Context.MODE_PRIVATE);
        String nVer = Configs.device().getVersionName();
        String oVer = pref.getString("push.appver", "");
        boolean retVal = false;
        if (!nVer.equals(oVer)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("push.appver", nVer);
            editor.apply();
            retVal = true;
        }
        return retVal;
    }

    /*
    * 保存推送token，并尝试提交到服务器
    * */
    public void savePushToken(Context ctx, String token, String type, String accessId) {
        SharedPreferences pref = ctx.getSharedPreferences(PUSH_CONF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        SDKLog.i(type + " token is :" + token);
        // The upload starts before the token is saved locally, and each call polls with its own
        // TokenSubmit instance.
        new TokenSubmit().tryToFeedToken(token, type, accessId);
        // The key includes the type, so tokens from different push types are kept side by side.
        edit.putString("push.token." + type, token);
        edit.apply();
    }

    @Override
    public void setListener(Callback<PushMessage> observer) {
        this.callback = observer;
        //1.要先检测有无持久化的push信息

        PushMessage msg = TyNotifyReceiver.getPersistedMsg(Configs.ctx());
        if (msg != null && !TextUtils.isEmpty(msg.payload)) {
            // The stored message is replayed before it is removed, so if the callback throws, it
            // stays stored.
            callback.call(0, Response.fromData(RspCode.PUSH_MSG_RECEIVED, msg));
            SDKLog.e("SDK PUSH CALLBACK at setObserver \nalert=" + msg.alert + "\ntypushid=" + msg.typushid + "\npayload=" + msg.payload + "\nstate=" + msg.state);
            TyNotifyReceiver.removePersisterMsg(Configs.ctx());
        }
    }

    /**
     * Messages arriving before any listener is set overwrite one another, because persistPushMsg
     * uses fixed keys, so only the latest survives.
     */
    public void onReceivePushMsg(PushMessage msg) {
        if (callback == null) {
            //1.推送消息先持久化
            TyNotifyReceiver.persistPushMsg(Configs.ctx(), msg);
        } else {
            //2.直接回调
            callback.call(0, Response.fromData(RspCode.PUSH_MSG_RECEIVED, msg));
            SDKLog.e("SDK PUSH CALLBACK at onReceivePushMsg \nalert=" + msg.alert + "\ntypushid=" + msg.typushid + "\npayload=" + msg.payload + "\nstate=" + msg.state);
            // Clears any stored message even though this one came in directly, so an older stored
            // message is not replayed later.
            TyNotifyReceiver.removePersisterMsg(Configs.ctx());
        }
    }


    /**
     * Returns 0 when this package's task is the frontmost one, 2 when it is further down, and 3
     * when it is not among the first 99 tasks.
     */
    private int getAppState(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appTask = am.getRunningTasks(99);
        final int task_size = appTask.size();
        for (int i = 0; i < task_size; i++) {
            ActivityManager.RunningTaskInfo task = appTask.get(i);
            ComponentName cn = task.topActivity;
            String pn = cn.getPackageName();
            if (!TextUtils.isEmpty(pn) && pn.equals(ctx.getPackageName())) {
                return (i == 0) ? 0 : 2;
            }

        }
        return 3;
    }

    private static final class CREATOR {
        /**
         * Created when CREATOR is first touched, which happens in get().
         */
        private static TYPushManager INS = new TYPushManager();
    }
}
