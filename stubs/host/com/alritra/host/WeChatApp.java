/*
 * Stand-in for the WeChat app (host, see README "Stand-ins"). install() puts a package
 * com.tencent.mm into Robolectric's package manager, so the WeChat Open SDK finds WeChat installed
 * (the app's IWXAPI checks no signature). Device hands it every Intent the app starts; it plays
 * those the Open SDK sends to com.tencent.mm: it reads the request with the SDK's own classes and
 * answers the way WeChat does, through the SDK's MMessageActV2 channel (which signs the answer),
 * by starting the app's <package>.wxapi.WXEntryActivity (WXPayEntryActivity for pay) on the main
 * thread, after a short pause for the user. Login is approved with a fresh code that WeChatApi
 * accepts once, share is done, pay is cancelled by the user; a test's own call (authAnswers,
 * payAnswers) sets the next answer.
 */
package com.alritra.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";
    private static final String TOKEN = "com.tencent.mm.openapi.token";
    /** Any name: the Open SDK addresses pay requests to it, and answer() takes all of com.tencent.mm. */
    private static final String PAY_ENTRY = PACKAGE + ".PayEntry";
    /**
     * The user's time in WeChat before it answers. The app registers what it waits for only after
     * sendReq returns (WeChat.sendUrl/sendPic), so an answer given at once can beat it.
     */
    private static final long USER_MS = 100;

    private static Integer nextAuth;
    private static Integer nextPay;
    private static Intent lastIntent;
    private static String lastRequest;

    public static String appId() {
        return RuntimeEnvironment.getApplication().getString(com.alritra.gamesdk.R.string.WXAPPID);
    }

    /**
     * Installs WeChat on the device of the current test; also forgets answers set for an earlier one.
     */
    public static void install() {
        nextAuth = null;
        nextPay = null;
        lastIntent = null;
        lastRequest = null;
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = PACKAGE;
        app.metaData = new Bundle();
        app.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        app.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = app;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static void uninstall() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(PACKAGE);
    }

    private static boolean isInstalled() {
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The user's answer to the next login request (0 approves, -2 cancels, -4 denies); one-shot. */
    public static void authAnswers(int errCode) {
        nextAuth = errCode;
    }

    /** The user's answer to the next pay request (0 paid); one-shot, else -2 (cancelled). */
    public static void payAnswers(int errCode) {
        nextPay = errCode;
    }

    /**
     * Plays an Intent the app started, if it is a request to WeChat and WeChat is installed.
     */
    public static boolean answer(Intent intent) {
        String target = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        if (!PACKAGE.equals(target) || !isInstalled()) {
            return false;
        }
        Bundle extras = intent.getExtras();
        String content = intent.getStringExtra(ConstantsAPI.CONTENT);
        String caller = intent.getStringExtra(ConstantsAPI.APP_PACKAGE);
        int sdkVersion = intent.getIntExtra(ConstantsAPI.SDK_VERSION, 0);
        byte[] checksum = intent.getByteArrayExtra(ConstantsAPI.CHECK_SUM);
        if (extras == null || caller == null
                || !Arrays.equals(checksum, com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, caller))) {
            log("ignored a request that is not from the Open SDK: " + intent);
            return true;
        }
        // "weixin://sendreq?appid=..." (a pay request has no content; its PayReq names the appid)
        String appId = content != null && content.contains("appid=") ? Uri.parse(content).getQueryParameter("appid") : null;
        String entry = caller + MMessageActV2.DEFAULT_ENTRY_CLASS_NAME;
        BaseResp resp;
        int type = extras.getInt("_wxapi_command_type");
        if (type == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Req req = new SendAuth.Req(extras);
            if (again(intent, "auth " + req.state + " " + req.transaction)) {
                return true;
            }
            SendAuth.Resp r = new SendAuth.Resp();
            r.errCode = nextAuth == null ? BaseResp.ErrCode.ERR_OK : nextAuth;
            nextAuth = null;
            r.state = req.state;
            if (r.errCode == BaseResp.ErrCode.ERR_OK) {
                r.code = WeChatApi.issueCode(appId);
                r.lang = "zh_CN";
                r.country = "CN";
                r.authResult = true;
            }
            r.transaction = req.transaction;
            resp = r;
            log("login (" + req.scope + ") answered " + r.errCode);
        } else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            SendMessageToWX.Req req = new SendMessageToWX.Req(extras);
            if (again(intent, "share " + req.transaction)) {
                return true;
            }
            resp = new SendMessageToWX.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.transaction = req.transaction;
            String what = req.message.mediaObject == null ? "?" : req.message.mediaObject.getClass().getSimpleName();
            String to = req.scene == SendMessageToWX.Req.WXSceneTimeline ? "moments"
                    : req.scene == SendMessageToWX.Req.WXSceneSession ? "a chat" : "scene " + req.scene;
            log("shared " + what + (req.message.title == null ? "" : " \"" + req.message.title + "\"") + " to " + to);
        } else if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PayReq req = new PayReq();
            req.fromBundle(extras);
            if (again(intent, "pay " + req.prepayId + " " + req.extData + " " + req.transaction)) {
                return true;
            }
            PayResp r = new PayResp();
            r.errCode = nextPay == null ? BaseResp.ErrCode.ERR_USER_CANCEL : nextPay;
            nextPay = null;
            r.prepayId = req.prepayId;
            r.extData = req.extData;
            r.returnKey = "";
            appId = req.appId;
            r.transaction = req.transaction;
            resp = r;
            entry = caller + ".wxapi.WXPayEntryActivity";
            log("pay " + req.prepayId + " answered " + r.errCode);
        } else {
            log("does not handle command " + type);
            return true;
        }
        try {
            Thread.sleep(USER_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        send(caller, entry, appId, resp);
        return true;
    }

    /**
     * Whether this start was played already: Device can hand over one start twice (it reads both of
     * Robolectric's started-activity lists, which a start from a background thread fills one after
     * the other). The Open SDK re-sends one PendingIntent's Intent with new extras, so the same
     * Intent object alone does not mean the same request.
     */
    private static boolean again(Intent intent, String request) {
        if (intent == lastIntent && request.equals(lastRequest)) {
            log("already answered " + request);
            return true;
        }
        lastIntent = intent;
        lastRequest = request;
        return false;
    }

    /** Sends resp to the app's entry activity as WeChat does, and runs that activity now. */
    private static void send(String caller, String entry, String appId, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", TOKEN);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = caller;
        args.targetClassName = entry;
        args.content = "weixin://sendresp?appid=" + appId;
        args.bundle = bundle;
        args.launchMode = 0; // a plain startActivity, which WeChatContext keeps
        WeChatContext wechat = new WeChatContext(RuntimeEnvironment.getApplication());
        if (!MMessageActV2.send(wechat, args) || wechat.sent == null) {
            log("could not answer " + entry);
            return;
        }
        Intent intent = wechat.sent;
        ComponentName component = intent.getComponent();
        Class<? extends Activity> cls;
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0);
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            log("the app has no " + component.getClassName());
            return;
        }
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(cls, intent).setup();
        if (activity.get().isFinishing()) {
            activity.pause().stop().destroy();
        }
    }

    private static void log(String s) {
        System.out.println("[wechat-app] " + s);
    }

    /** WeChat's own context: its package name, and it keeps the Intent it starts. */
    private static class WeChatContext extends ContextWrapper {
        Intent sent;

        WeChatContext(Context base) {
            super(base);
        }

        @Override
        public String getPackageName() {
            return PACKAGE;
        }

        @Override
        public void startActivity(Intent intent) {
            sent = intent;
        }
    }
}
