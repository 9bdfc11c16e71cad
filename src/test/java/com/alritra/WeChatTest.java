package com.alritra;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import com.alritra.alonesdk.AloneSdk;
import com.alritra.alonesdk.Callback;
import com.alritra.alonesdk.Response;
import com.alritra.alonesdk.RspCode;
import com.alritra.alonesdk.internal.data.info.LoginInfo;
import com.alritra.alonesdk.internal.login.AloneLoginStatus;
import com.alritra.alonesdk.login.IdentityInfo;
import com.alritra.gamecenter.android.third.WeChat;
import com.alritra.host.AccountServer;
import com.alritra.host.Device;
import com.alritra.host.WeChatApi;
import com.alritra.host.WeChatApp;
import com.alritra.libs.sdk.SDKResponseCallback;
import com.alritra.libs.sdk.SNSDelegate;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 9, 10 and 16: WeChat login, user info, bind and share, with WeChat app and API stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private static final String TOKEN = "/sns/oauth2/access_token";
    private static final String REFRESH = "/sns/oauth2/refresh_token";
    private final SNSDelegate sns = SNSDelegate.getInstance();
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private int taken;
    private AccountServer server;
    private WeChatApi api;

    @Before
    public void start() {
        WeChatApp.install();
        api = WeChatApi.start();
        server = AccountServer.start(WeChatApp.appId());
        SDKResponseCallback.setScriptEngine(answers::add);
        Device.start();
        AloneLoginStatus.get().clear();
        sns.updateServer(server.url());
    }

    @After
    public void stop() {
        server.stop();
        api.stop();
    }

    @Test
    public void loginMakesAnAccountThenLogsItInAgain() {
        sns.LoginByThirdSDKCmd("wechat");
        JSONObject first = answer("switchaccount_success_ret");
        assertEquals(1, first.optInt("isCreate"));
        sns.LoginByThirdSDKCmd("wechat");
        JSONObject again = answer("switchaccount_success_ret");
        assertEquals(first.optInt("userId"), again.optInt("userId"));
        assertEquals(0, again.optInt("isCreate"));
    }

    @Test
    public void checkThirdAccountIsRegistered() {
        sns.checkThirdAccountIsRegis("wechat");
        assertEquals(0, answer("check_accountthirdsdk").optJSONObject("result").optInt("exist"));
        sns.LoginByThirdSDKCmd("wechat");
        answer("switchaccount_success_ret");
        sns.checkThirdAccountIsRegis("wechat");
        assertEquals(1, answer("check_accountthirdsdk").optJSONObject("result").optInt("exist"));
    }

    @Test
    public void bindWeChatToAGuest() {
        sns.Login(false);
        String guest = answer("login_success_ret").optString("userId");
        sns.bindThirdSdk(guest, "wechat");
        assertEquals("wechat", answer("upgrade_account_success_ret").optString("type"));
        sns.LoginByThirdSDKCmd("wechat");
        assertEquals(guest, answer("switchaccount_success_ret").optString("userId"));
    }

    @Test
    public void shareUrlIconFileAndPicture() throws Exception {
        String pic = picture();
        sns.weixinShare("t", "d", "http://x", "wechat", 1);
        answer("weixin_share_success_ret");
        sns.weixinShareWithIconFile("t", "d", "http://x", pic, "wechat", 0);
        answer("weixin_share_success_ret");
        sns.weixinShareWithPic("t", "d", pic, "wechat", 1);
        answer("weixin_share_success_ret");
    }

    @Test
    public void snsUserInfo() {
        Response<HashMap<String, String>> r = call(cb -> AloneSdk.getAloneApi().getSnsUserInfo("wechat", cb));
        assertEquals(RspCode.GET_SNS_USERINFO_OK, r.code);
        assertEquals(WeChatApi.NICKNAME, r.data.get("name"));
        assertEquals(WeChatApi.HEADIMGURL + ".jpg", r.data.get("headurl"));
        assertEquals("0", r.data.get("sex")); // WeChat's 1 (male) becomes 0
    }

    @Test
    public void refreshTokenIsReusedAndARejectedOneAsksAgain() {
        IdentityInfo first = identity();
        IdentityInfo second = identity();
        assertEquals(first.indentity, second.indentity);
        assertEquals(asList(TOKEN, REFRESH), WeChatApi.calls());
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putString(AloneSdk.getConfigs().getClientId() + "_refresh_token", "revoked").commit();
        assertEquals(first.indentity, identity().indentity);
        assertEquals(asList(TOKEN, REFRESH, REFRESH, TOKEN), WeChatApi.calls());
    }

    @Test
    public void madeUpTokenIsRefused() {
        IdentityInfo made = identity();
        made.ids.put("snsToken", "made-up");
        Response<LoginInfo> r = call(cb -> AloneSdk.getAloneApi().loginByIdentity(made, cb));
        assertEquals(RspCode.FAILED, r.code);
        assertEquals("微信授权无效", r.msg);
        assertEquals("0", AloneLoginStatus.get().getUid());
    }

    @Test
    public void userCancelsLogin() {
        WeChatApp.authAnswers(-2);
        sns.LoginByThirdSDKCmd("wechat");
        answer("login_cancel_ret");
        assertEquals(asList(), WeChatApi.calls());
    }

    @Test
    public void notInstalled() throws Exception {
        WeChatApp.uninstall();
        sns.weixinShareWithPic("t", "d", picture(), "wechat", 1);
        answer("weixin_share_failed_ret");
        sns.checkThirdAccountIsRegis("wechat");
        answer("login_cancel_ret");
        assertEquals(asList("third_app_install_ret", "weixin_share_failed_ret", "third_app_install_ret",
                "login_cancel_ret"), cmds());
        assertEquals("weixin", new JSONObject(answers.get(0)).optString("appName"));
    }

    @Test
    public void staleCallbackIsIgnored() throws Exception {
        sns.LoginByThirdSDKCmd("wechat");
        // the request is on its way to WeChat; before WeChat answers, an old answer comes again
        long end = System.currentTimeMillis() + 10000;
        while (!sentToWeChat()) {
            assertTrue("no request to WeChat", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        SendAuth.Resp stale = new SendAuth.Resp();
        stale.state = "1";
        stale.errCode = -2;
        WeChat.get().onEntryResp(stale);
        stale.errCode = 0;
        stale.code = "used";
        WeChat.get().onEntryResp(stale);
        answer("switchaccount_success_ret");
        assertEquals(asList("switchaccount_success_ret"), cmds());
        assertEquals(asList(TOKEN), WeChatApi.calls());
    }

    /** Waits for the next answer with this cmd after the ones already taken. */
    private JSONObject answer(String cmd) {
        AtomicReference<JSONObject> found = new AtomicReference<>();
        Device.waitFor(() -> {
            for (int i = taken; i < answers.size(); i++) {
                JSONObject o = parse(answers.get(i));
                if (cmd.equals(o.optString("cmd"))) {
                    found.set(o);
                    taken = i + 1;
                    return true;
                }
            }
            return false;
        }, 20000);
        assertNotNull("no " + cmd + " in " + answers, found.get());
        return found.get();
    }

    private List<String> cmds() {
        List<String> cmds = new ArrayList<>();
        for (String json : answers) {
            cmds.add(parse(json).optString("cmd"));
        }
        return cmds;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(json, e);
        }
    }

    private IdentityInfo identity() {
        Response<IdentityInfo> r = call(cb -> AloneSdk.getAloneApi().getIdentity("wechat", new HashMap<>(), cb));
        assertEquals(r.msg, RspCode.GET_IDENTITY_OK, r.code);
        return r.data;
    }

    private static <T> Response<T> call(java.util.function.Consumer<Callback<T>> api) {
        AtomicReference<Response<T>> r = new AtomicReference<>();
        api.accept((code, response) -> r.set(response));
        Device.waitFor(() -> r.get() != null, 20000);
        assertNotNull("no callback", r.get());
        return r.get();
    }

    /** Whether the app has started a request to WeChat (looked for without running the looper). */
    private static boolean sentToWeChat() {
        android.content.Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && WeChatApp.PACKAGE.equals(i.getComponent().getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private static String picture() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share.png");
        Bitmap bm = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }
}
