/*
 * Drives the SDK's push handling by sending notification click and delete broadcasts, then checks
 * what reaches the listener, what the server records and whether any other activity is started.
 * The tasks helper controls which app is in front by setting the shadowed ActivityManager's task
 * list, frontmost first. Every message the listener gets is stored in got with its outer code and
 * response. Before and after each test the persisted message is removed and the listener cleared.
 * The last test swaps a test clock in for the computation scheduler to control when a saved push
 * token is sent.
 */
package com.alritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alritra.alonesdk.AloneSdk;
import com.alritra.alonesdk.RspCode;
import com.alritra.alonesdk.internal.notify.TYPushManager;
import com.alritra.alonesdk.internal.notify.TyNotifyReceiver;
import com.alritra.alonesdk.internal.notify.model.PushMessage;
import com.alritra.host.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import rx.Scheduler;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * Job 17, push: the listener, notification click and delete broadcasts, token submission.
 */
public class PushTest extends GameHarness {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Filled by the listener that listen installs, in arrival order.
     */
    private final List<Answer<PushMessage>> got = new ArrayList<>();

    /**
     * Runs both before and after each test, since a message kept from one test would otherwise
     * reach the next test's listener.
     */
    @Before
    @After
    public void noListener() {
        TyNotifyReceiver.removePersisterMsg(ctx);
        AloneSdk.getPushService().setListener(null);
    }

    @Test
    public void messageBeforeTheListenerIsKeptThenDeliveredOnce() {
        // The click arrives while no listener is set. After idling, setting the listener delivers
        // the kept message at once, and setting it again delivers nothing more.
        tasks(ctx.getPackageName());
        broadcast(TYPushManager.NOTIFICATION_ACTION_CLICK, msg("1", ctx.getPackageName()));
        Device.idleFor(200);
        listen();
        assertEquals(1, got.size());
        assertEquals(0, got.get(0).code);
        assertEquals(RspCode.PUSH_MSG_RECEIVED, got.get(0).response.code);
        assertEquals("1", got.get(0).response.data.typushid);
        assertEquals("payload-1", got.get(0).response.data.payload);
        listen();
        assertEquals(1, got.size());
    }

    @Test
    public void clickWithTheAppInFrontReachesTheListenerAndReports() {
        // Makes the server record reports, which come back as type:id strings.
        server.listenFeedback();
        tasks(ctx.getPackageName(), "com.other.app");
        listen();
        broadcast(TYPushManager.NOTIFICATION_ACTION_CLICK, msg("2", ctx.getPackageName()));
        // Waits for both the listener and the click report, since they may arrive in either order.
        Device.waitFor(() -> got.size() == 1 && server.reports().contains("hall_instant_push_click:2"), 10000);
        assertEquals(1, got.size());
        assertEquals(0, got.get(0).response.data.state);
        assertEquals("payload-2", got.get(0).response.data.payload);
        assertEquals(Arrays.asList("hall_instant_push_click:2"), server.reports());
        // The app was already in front, so no other activity is started.
        assertTrue(Device.others().isEmpty());
    }

    @Test
    public void clickWithTheAppBehindBringsItForwardWithTheMessage() {
        // current Android lists only the app's own task; its process is in the background
        tasks(ctx.getPackageName());
        // The app's own process is marked cached, so the SDK treats it as in the background even
        // though its task is listed first. The delivered state is then 2 instead of the 0 seen
        // when the app is in front.
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(ctx.getPackageName(), android.os.Process.myPid(), null);
        own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(own));
        listen();
        broadcast(TYPushManager.NOTIFICATION_ACTION_CLICK, msg("3", ctx.getPackageName()));
        Device.waitFor(() -> !got.isEmpty(), 10000);
        // Idles a little after the first delivery so that a duplicate delivery would be caught.
        Device.idleFor(200);
        assertEquals(1, got.size());
        assertEquals(2, got.get(0).response.data.state);
        assertEquals("payload-3", got.get(0).response.data.payload);
        assertTrue(Device.others().isEmpty());
    }

    @Test
    public void clickForAnotherPackageStartsNothing() {
        // The message names the other package, so the click is ignored even though that package is
        // frontmost.
        tasks("com.other.app", ctx.getPackageName());
        listen();
        broadcast(TYPushManager.NOTIFICATION_ACTION_CLICK, msg("4", "com.other.app"));
        Device.idleFor(300);
        assertTrue(Device.others().isEmpty());
        assertTrue(got.isEmpty());
    }

    @Test
    public void deleteOnlyReports() {
        server.listenFeedback();
        tasks(ctx.getPackageName());
        listen();
        // A delete only sends hall_instant_push_del to the server and never reaches the listener.
        broadcast(TYPushManager.NOTIFICATION_ACTION_DELETE, msg("5", ctx.getPackageName()));
        Device.waitFor(() -> !server.reports().isEmpty(), 10000);
        Device.idleFor(200);
        assertEquals(Arrays.asList("hall_instant_push_del:5"), server.reports());
        assertTrue(got.isEmpty());
        assertTrue(Device.others().isEmpty());
    }

    @Test
    public void tokenSavedBeforeLoginIsSubmittedAfterLogin() {
        // The hook is replaced only around savePushToken, so only work scheduled there runs on the
        // test clock. The saved hook is restored in finally.
        TestScheduler clock = new TestScheduler();
        Func1<Scheduler, Scheduler> saved = RxJavaHooks.getOnComputationScheduler();
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        try {
            TYPushManager.get().savePushToken(ctx, "tok-1", "xg", "access-1");
        } finally {
            RxJavaHooks.setOnComputationScheduler(saved);
        }
        // Runs the actions due now. The token is stored in shared preferences under push.token.xg
        // but not sent, because nobody is logged in.
        clock.triggerActions();
        Device.idleFor(300);
        assertTrue(server.pushTokens().isEmpty());
        assertEquals("tok-1", ctx.getSharedPreferences("com.alritra.sdk", Context.MODE_PRIVATE).getString("push.token.xg", null));

        loginGuest();
        // After login, 10 seconds of test time let the pending submission run, and the token
        // reaches the server once.
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        Device.waitFor(() -> !server.pushTokens().isEmpty(), 10000);
        assertEquals(Arrays.asList("tok-1"), server.pushTokens());
        // Five more minutes of test time bring no second submission of the same token.
        clock.advanceTimeBy(5, TimeUnit.MINUTES);
        Device.idleFor(300);
        assertEquals(Arrays.asList("tok-1"), server.pushTokens());
    }

    private void listen() {
        AloneSdk.getPushService().setListener((code, response) -> {
            Answer<PushMessage> a = new Answer<>();
            a.code = code;
            a.response = response;
            got.add(a);
        });
    }

    private void broadcast(String action, PushMessage msg) {
        // The message travels as an extra named msg, which the Intent API only accepts for
        // Parcelable or Serializable objects.
        ctx.sendBroadcast(new Intent(action).putExtra("msg", msg));
    }

    /** Makes the ActivityManager report these packages' tasks, the frontmost first. */
    private static void tasks(String... packages) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        for (String pkg : packages) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            // Each task's top activity is pkg + ".Main" inside that package.
            task.topActivity = new ComponentName(pkg, pkg + ".Main");
            tasks.add(task);
        }
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(tasks);
    }

    /**
     * Every field is derived from the id, so message 3 carries alert-3 and payload-3.
     */
    private static PushMessage msg(String id, String pkg) {
        PushMessage msg = new PushMessage();
        msg.alert = "alert-" + id;
        msg.typushid = id;
        msg.payload = "payload-" + id;
        msg.packageName = pkg;
        return msg;
    }
}
