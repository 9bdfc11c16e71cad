/*
 * Handles notification click and delete broadcasts that carry a PushMessage under the "msg" extra,
 * and keeps one pending message in the "push" preferences. A delete only reports the delete
 * action. A click reports the click and then checks whether the app is in front: if so, the
 * message goes straight to TYPushManager; otherwise the app's launch activity is started with the
 * message fields as extras. The static persist, read and remove helpers let TYPushManager hold a
 * message until a listener exists.
 */
package com.alritra.alonesdk.internal.notify;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alritra.alonesdk.internal.notify.model.PushMessage;
import com.alritra.gamesdk.util.SDKLog;

import java.util.List;

public class TyNotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with no action are ignored before the extra is read.
        if (context == null || intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        String action = intent.getAction();
        if (intent.hasExtra("msg")) {
            Object extra = intent.getSerializableExtra("msg");
            // Also rejects a null extra, since instanceof is false for null.
            if (!(extra instanceof PushMessage)) {
                return;
            }
            PushMessage msg = (PushMessage) extra;
            if (action.equals(TYPushManager.NOTIFICATION_ACTION_CLICK)) {
                //启动应用
                TYPushManager.get().feedback(msg.typushid, "hall_instant_push_click");
                // The state is stored on the message, so both the callback and the launch intent
                // see 0, 2 or 3.
                msg.state = getAppState(context);
                switch (msg.state){
                    case 0:
                        TYPushManager.get().onReceivePushMsg(msg);
                        break;
                    case 2:
                        startApp(context,msg);
                        break;
                    // States 2, 3 and any other value all launch the app; only 0 delivers the
                    // message in process.
                    case 3: //no break
                    default:
                        startApp(context,msg);
                }
            } else if (action.equals(TYPushManager.NOTIFICATION_ACTION_DELETE)) {
                TYPushManager.get().feedback(msg.typushid, "hall_instant_push_del");
            }
        }
    }

    private void startApp(Context context,PushMessage msg) {
        if(context == null) return;
        // A message that names another package is dropped here without launching anything.
        if (!context.getPackageName().equals(msg.packageName)) {
            SDKLog.i("push message package does not match this app");
            return;
        }
        PackageManager p = context.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = p.getPackageInfo(msg.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        Intent i = p.getLaunchIntentForPackage(packInfo.applicationInfo.packageName);
        // NEW_TASK is needed to start an activity from a receiver's context. SINGLE_TOP and
        // BROUGHT_TO_FRONT let a running instance be reused instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        i.putExtra("alert", msg.alert);
        i.putExtra("typushid", msg.typushid);
        i.putExtra("payload", msg.payload);
        i.putExtra("state", msg.state);
        context.startActivity(i);
    }

    public static void persistPushMsg(Context ctx, PushMessage msg) {
        if (ctx == null) return;
        // Fixed keys in one file mean only one message is held, and a newer one overwrites it.
        SharedPreferences sp = ctx.getSharedPreferences("push", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("alert", msg.alert);
        editor.putString("typushid", msg.typushid);
        editor.putString("payload", msg.payload);
        editor.putInt("state", msg.state);
        editor.apply();
        SDKLog.i("persistPushMsg" + msg.alert);
    }

    public static PushMessage getPersistedMsg(Context ctx) {
        if (ctx == null) return null;
        PushMessage msg = new PushMessage();
        SharedPreferences sp = ctx.getSharedPreferences("push", Context.MODE_PRIVATE);
        // Missing keys give empty strings and state 3, so for a non-null context this never
        // returns null.
        msg.alert = sp.getString("alert", "");
        msg.typushid = sp.getString("typushid", "");
        msg.payload = sp.getString("payload", "");
        msg.state = sp.getInt("state", 3);
        SDKLog.i("getPersistedMsg" + msg.alert);
        return msg;
    }

    public static void removePersisterMsg(Context ctx) {
        if (ctx == null) return;

        SharedPreferences sp = ctx.getSharedPreferences("push", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // clear removes every key in the "push" file, not only the four message keys.
        editor.clear();
        editor.apply();
        SDKLog.i("removePersisterMsg");
    }

    /**
     * Scans up to 99 running tasks, with index 0 being the frontmost. Returns 0 if ours is on top
     * and our process is in the foreground, 2 if ours is behind another or in the background, and 3
     * if it is absent.
     */
    private int getAppState(Context ctx) {
        // A null context is reported as absent (3), which leads the click path to launch the app.
        if (ctx == null) return 3;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appTask = am.getRunningTasks(99);
        final int task_size = appTask.size();
        for (int i = 0; i < task_size; i++) {
            ActivityManager.RunningTaskInfo task = appTask.get(i);
            ComponentName cn = task.topActivity;
            String pn = cn.getPackageName();
            if (!TextUtils.isEmpty(pn) && pn.equals(ctx.getPackageName())) {
                // Current Android lists only our own tasks, so our process must be in front too.
                ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(own);
                // Example: our task is at index 0 but the process importance is not foreground, so
                // this returns 2 and the click launches the app instead of delivering directly.
                return (i == 0 && own.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) ? 0 : 2;
            }

        }
        return 3;
    }
}
