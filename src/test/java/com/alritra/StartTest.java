/*
 * Starts the game activity under Robolectric and checks what the SDK set up: the client id and
 * default server, the registered plug-in names, the login and pay plug-ins by type, and the
 * current activity. A second test registers life plug-ins and checks that resume, pause, an
 * activity result and a new intent all reach them. A third changes the app id and server and then
 * sets both back to null.
 */
package com.alritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alritra.alonesdk.AloneSdk;
import com.alritra.gamecenter.android.thirdSDK.SDKLife;
import com.alritra.gamecenter.android.thirdSDK.SDKLifeMore;
import com.alritra.gamecenter.android.thirdSDK.manager.LifeMoreSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.LifeSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.LoginSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.PaySDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.main.GameActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 1, the start: Application and launcher Activity hand their callbacks to the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsAndRegistersPlugins() {
        // The server is reset to null first, so the default is read whatever an earlier test set.
        AloneSdk.getConfigs().updateServer(null);
        Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals("Android_1.0_tyGuest,tyAccount,wechat.alipay,unionpay.0-hall.zyycs.main", AloneSdk.getConfigs().getClientId());
        assertEquals("http://open.game-vendor.example/", AloneSdk.getConfigs().getServer());
        assertTrue(ThirdSDKManager.get().getSdkNames().containsAll(java.util.Arrays.asList("tyGuest", "tyAccount", "wechat", "alipay", "unionpay")));
        // The login types include mobile_pwd and mobile_sms, which are not plug-in names, and each
        // type must still resolve to a plug-in.
        for (String login : new String[]{"tyGuest", "tyAccount", "mobile_pwd", "mobile_sms", "wechat"}) {
            assertNotNull(login, LoginSDKs.get().getSDK(login));
        }
        for (String pay : new String[]{"weixin", "wxh5", "tuyou.ali", "unionpay"}) {
            assertNotNull(pay, PaySDKs.get().getSDK(pay));
        }
        // The manager holds the activity that was set up.
        assertTrue(ThirdSDKManager.get().getActivity() instanceof GameActivity);
    }

    @Test
    public void lifecycleReachesLifePlugins() {
        final List<String> seen = new ArrayList<>();
        // The plug-ins are registered before the activity is built, so its first resume already
        // reaches them.
        LifeSDKs.get().regist(new SDKLife() {
            @Override
            public void onResume(Activity activity) {
                seen.add("resume");
            }

            @Override
            public void onPause(Activity activity) {
                seen.add("pause");
            }

            @Override
            public void onActivityResult(ActivityResult result) {
                seen.add("result " + result.requestCode);
            }
        });
        LifeMoreSDKs.get().regist("lifeMore", new SDKLifeMore() {
            @Override
            public void onNewIntent(Intent intent) {
                seen.add("intent " + intent.getData());
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onRestart() {
            }
        });
        // setup runs create, start and resume, which produces the resume entry.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        Intent request = new Intent("x");
        // The result is delivered through the shadow with request code 7 and is expected as
        // "result 7".
        game.get().startActivityForResult(request, 7);
        org.robolectric.Shadows.shadowOf(game.get()).receiveResult(request, Activity.RESULT_OK, null);
        // a game Activity that hands a new intent on without setIntent
        AloneSdk.getActInjector().onNewIntent(game.get(), new Intent(Intent.ACTION_VIEW, Uri.parse("game://open")));
        // pause produces the pause entry. The check only needs each entry to be present, not their
        // order or count.
        game.pause();
        assertTrue(seen.toString(), seen.contains("resume") && seen.contains("pause") && seen.contains("result 7") && seen.contains("intent game://open"));
    }

    @Test
    public void configCanBeChanged() {
        Robolectric.buildActivity(GameActivity.class).setup();
        AloneSdk.setAppId("20001");
        AloneSdk.getConfigs().updateServer("http://127.0.0.1:9/");
        assertEquals("20001", AloneSdk.getConfigs().getAppId());
        assertEquals("http://127.0.0.1:9/", AloneSdk.getConfigs().getServer());
        // For the server, null brings back the default, as the first test shows.
        AloneSdk.setAppId(null);
        AloneSdk.getConfigs().updateServer(null);
    }
}
