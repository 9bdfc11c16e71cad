/*
 * Stand-in for the Android device around the app (host, see README "Stand-ins"): it launches the
 * game's launcher Activity under Robolectric, runs the main looper while answers are awaited, and
 * plays the other programs the app starts: the picture picker (answers with the picture a caller
 * set, else cancelled), UnionPay's pay screen (answers "cancel" unless a test's own call sets
 * another pay_result), the WeChat H5 pay page (opened, then left and returned to), and the WeChat
 * app when its stand-in is installed, and the app's own launch intent (a new intent to the running
 * launcher Activity). Intents it does not play are kept for the caller.
 */
package com.alritra.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.alritra.gamecenter.android.third.AlriTraWcActivity;
import com.alritra.main.GameActivity;
import com.unionpay.UPPayAssistEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

public class Device {
    private static ActivityController<GameActivity> game;
    private static String unionPayAnswer = "cancel";
    private static File pickPicture;
    private static final List<Intent> others = Collections.synchronizedList(new ArrayList<Intent>());

    /**
     * Launches the game's launcher Activity (the Application is already created by Robolectric).
     */
    public static GameActivity start() {
        others.clear();
        unionPayAnswer = "cancel";
        pickPicture = null;
        game = Robolectric.buildActivity(GameActivity.class).setup();
        return game.get();
    }

    /**
     * The pay_result UnionPay's screen answers next ("success", "fail"); for tests.
     */
    public static void unionPayAnswers(String payResult) {
        unionPayAnswer = payResult;
    }

    /**
     * The picture the picker answers with next; null answers cancelled.
     */
    public static void pickAnswers(File picture) {
        pickPicture = picture;
    }

    /**
     * Intents the app started that no stand-in played.
     */
    public static List<Intent> others() {
        return others;
    }

    /**
     * Runs the main looper and answers started activities until done() or the timeout.
     */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            answerStarted();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Runs the main looper for the given time.
     */
    public static void idleFor(long ms) {
        waitFor(() -> false, ms);
    }

    /**
     * Robolectric records each start in both of its lists: the one with request codes is answered,
     * the other only emptied.
     */
    private static void answerStarted() {
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(game.get()).getNextStartedActivityForResult()) != null) {
            answerForResult(forResult.intent, forResult.requestCode);
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) {
            // answered above
        }
    }

    private static void answerForResult(Intent intent, int requestCode) {
        Activity activity = game.get();
        if (UPPayAssistEx.PAY_ACTION.equals(intent.getAction())) {
            String payResult = unionPayAnswer;
            unionPayAnswer = "cancel";
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", payResult));
        } else if (Intent.ACTION_PICK.equals(intent.getAction())) {
            File picture = pickPicture;
            pickPicture = null;
            if (picture == null) {
                shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
            } else {
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            }
        } else {
            answer(intent);
        }
    }

    private static void answer(Intent intent) {
        String cls = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (AlriTraWcActivity.class.getName().equals(cls)) {
            // the H5 page opens, the user pays in it and comes back to the app
            Robolectric.buildActivity(AlriTraWcActivity.class, intent).setup().pause().stop().restart().start().resume();
        } else if (GameActivity.class.getName().equals(cls)) {
            // the app's own launch intent brings the running launcher Activity forward
            game.newIntent(intent);
        } else if (!WeChatApp.answer(intent)) {
            others.add(intent);
        }
    }
}
