/*
 * Turns activity lifecycle callbacks into work for the third-party SDK manager and the push
 * manager, and into RxBus events named after each callback. Each publish offers a fresh
 * ReplaySubject, which RxBus uses only if the event name is not yet registered. onCreate and
 * onNewIntent also pull notification data out of the intent and hand it to TYPushManager.
 * onDestroy releases shared data before announcing the destroy event.
 */
package com.alritra.alonesdk.internal.event.injector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alritra.alonesdk.Injector;
import com.alritra.alonesdk.internal.data.local.legacy.DataManager;
import com.alritra.alonesdk.internal.event.RxBus;
import com.alritra.alonesdk.internal.notify.TYPushManager;
import com.alritra.alonesdk.internal.notify.model.PushMessage;
import com.alritra.gamecenter.android.thirdSDK.SDKLife;
import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.util.SDKLog;

import rx.subjects.ReplaySubject;

public class ActivityInjectorImpl implements Injector.Act {
    /**
     * Holder class: INS is created once, on the first get().
     */
    private static final class CREATOR{
        private static final ActivityInjectorImpl INS = new ActivityInjectorImpl();
    }

    public static ActivityInjectorImpl get(){
        return CREATOR.INS;
    }

    /**
     * Private, so the instance from get() is the only one.
     */
    private ActivityInjectorImpl(){
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        SDKLog.i("init ThirdSDKManager");
        ThirdSDKManager.get().onActCreate(activity);
        SDKLog.i("TYPushManager startPush");
        TYPushManager.get().start(activity);
        // The launching intent is checked here so that a notification that started the activity is
        // delivered. Intents arriving later come through onNewIntent.
        onPushIntent(activity, activity.getIntent());
        // Runs after the SDK and push setup above, so subscribers see ON_ACT_CREATE only once
        // those have been started for this activity.
        RxBus.get().publish("ON_ACT_CREATE", activity, ReplaySubject.<Activity>create());
    }

    @Override
    public void onStart(Activity activity) {
        RxBus.get().publish("ON_ACT_START", activity, ReplaySubject.<Activity>create());
    }

    @Override
    public void onNewIntent(Activity activity, Intent newIntent) {
        // Published before onPushIntent, so subscribers already registered get the intent while it
        // still has the typushid extra. onPushIntent then removes that extra from the same object.
        RxBus.get().publish("ON_NEW_INTENT", newIntent, ReplaySubject.<Intent>create());
        onPushIntent(activity, newIntent);
    }

    /**
     * A notification click that launched the app (TyNotifyReceiver.startApp) carries the message as
     * extras; it is handed to TYPushManager once, and its id is removed so a recreated activity
     * doesn't hand it on again.
     */
    private static void onPushIntent(Activity activity, Intent intent) {
        if (intent == null || !intent.hasExtra("typushid")) {
            return;
        }
        PushMessage msg = new PushMessage();
        msg.alert = intent.getStringExtra("alert");
        msg.typushid = intent.getStringExtra("typushid");
        msg.payload = intent.getStringExtra("payload");
        // state falls back to 3 when the intent has no such extra.
        msg.state = intent.getIntExtra("state", 3);
        msg.packageName = activity.getPackageName();
        intent.removeExtra("typushid");
        TYPushManager.get().onReceivePushMsg(msg);
    }

    @Override
    public void onRestart(Activity activity) {
        RxBus.get().publish("ON_ACT_RESTART", activity, ReplaySubject.<Activity>create());
    }

    @Override
    public void onResume(Activity activity) {
        RxBus.get().publish("ON_ACT_RESUME", activity, ReplaySubject.<Activity>create());
    }

    @Override
    public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The four callback arguments are packed into one value because a Subject emits a single
        // item per event.
        SDKLife.ActivityResult result = new SDKLife.ActivityResult(activity, requestCode, resultCode, data);
        RxBus.get().publish("ON_ACT_RESULT", result, ReplaySubject.<SDKLife.ActivityResult>create());
    }

    @Override
    public void onPause(Activity activity) {
        RxBus.get().publish("ON_ACT_PAUSE", activity, ReplaySubject.<Activity>create());
    }

    @Override
    public void onStop(Activity activity) {
        RxBus.get().publish("ON_ACT_STOP", activity, ReplaySubject.<Activity>create());
    }

    @Override
    public void onDestroy(Activity activity) {
        // Shared data and third-party SDKs are released before subscribers, such as SdkInvoker's
        // destroy forwarding, receive ON_ACT_DESTROY.
        DataManager.get().release();
        ThirdSDKManager.get().onDestory();
        RxBus.get().publish("ON_ACT_DESTROY", activity, ReplaySubject.<Activity>create());
    }

    @Override
    public void onBackPressed(Activity activity) {
        RxBus.get().publish("ON_BACK_PRESSED", activity, ReplaySubject.<Activity>create());
    }
}
