/*
 * Runs WeChat login, account check, binding, sharing, user info and identity against an installed
 * WeChat app and a local WeChat API started before the base setup. Results are read from script
 * answers or API callbacks as in the base harness. WeChatApi.calls gives the API paths requested,
 * in order, which shows how often the access-token and refresh-token endpoints are hit. Other
 * tests uninstall the app, make it cancel, replay an old answer or forge a token, and check the
 * script answers and API calls that result.
 */
package com.alritra;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import com.alritra.alonesdk.AloneSdk;
import com.alritra.alonesdk.Response;
import com.alritra.alonesdk.RspCode;
import com.alritra.alonesdk.internal.data.info.LoginInfo;
import com.alritra.alonesdk.internal.login.AloneLoginStatus;
import com.alritra.alonesdk.login.IdentityInfo;
import com.alritra.gamecenter.android.third.WeChat;
import com.alritra.host.WeChatApi;
import com.alritra.host.WeChatApp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 9, 10 and 16: WeChat login, user info, bind and share, with WeChat app and API stand-ins. */
public class WeChatTest extends GameHarness {
    /**
     * API paths as WeChatApi.calls reports them.
     */
    private static final String TOKEN = "/sns/oauth2/access_token";
    private static final String REFRESH = "/sns/oauth2/refresh_token";
    private WeChatApi api;

    /** WeChat is installed, and its API trusted before the app builds its HTTP clients. */
    @Before
    @Override
    public void startGame() {
        // Both are started before super.startGame, so WeChat is already present when the game
        // starts.
        WeChatApp.install();
        api = WeChatApi.start();
        super.startGame();
    }

    @After
    @Override
    public void stopGame() {
        // Stops in reverse order of starting: the game's server first, then the WeChat API.
        super.stopGame();
        api.stop();
    }

    @Test
    public void loginMakesAnAccountThenLogsItInAgain() {
        sns.LoginByThirdSDKCmd("wechat");
        // The first login creates an account (isCreate 1). The second finds the same userId with
        // isCreate 0.
        JSONObject first = answer("switchaccount_success_ret");
        assertEquals(1, first.optInt("isCreate"));
        sns.LoginByThirdSDKCmd("wechat");
        JSONObject again = answer("switchaccount_success_ret");
        assertEquals(first.optInt("userId"), again.optInt("userId"));
        assertEquals(0, again.optInt("isCreate"));
    }

    @Test
    public void checkThirdAccountIsRegistered() {
        // exist is 0 before any WeChat login and 1 after it.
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
        // Binding upgrades the guest, so a later WeChat login lands on the same userId and no new
        // account is made.
        sns.bindThirdSdk(guest, "wechat");
        assertEquals("wechat", answer("upgrade_account_success_ret").optString("type"));
        sns.LoginByThirdSDKCmd("wechat");
        assertEquals(guest, answer("switchaccount_success_ret").optString("userId"));
    }

    @Test
    public void shareUrlIconFileAndPicture() throws Exception {
        String pic = picture();
        // Each share must end in its own weixin_share_success_ret before the next one starts.
        sns.weixinShare("t", "d", "http://x", "wechat", 1);
        answer("weixin_share_success_ret");
        sns.weixinShareWithIconFile("t", "d", "http://x", pic, "wechat", 0);
        answer("weixin_share_success_ret");
        sns.weixinShareWithPic("t", "d", pic, "wechat", 1);
        answer("weixin_share_success_ret");
    }

    @Test
    public void snsUserInfo() {
        // The explicit type argument is needed because reading .response straight off the call
        // leaves nothing to infer T from.
        Response<HashMap<String, String>> r = this.<HashMap<String, String>>call(cb -> AloneSdk.getAloneApi().getSnsUserInfo("wechat", cb)).response;
        assertEquals(RspCode.GET_SNS_USERINFO_OK, r.code);
        assertEquals(WeChatApi.NICKNAME, r.data.get("name"));
        // The head image URL comes back with ".jpg" appended.
        assertEquals(WeChatApi.HEADIMGURL + ".jpg", r.data.get("headurl"));
        assertEquals("0", r.data.get("sex")); // WeChat's 1 (male) becomes 0
    }

    @Test
    public void refreshTokenIsReusedAndARejectedOneAsksAgain() {
        // The first identity requests a token (TOKEN). The second reuses the stored refresh token
        // (REFRESH) and yields the same identity.
        IdentityInfo first = identity();
        IdentityInfo second = identity();
        assertEquals(first.indentity, second.indentity);
        assertEquals(asList(TOKEN, REFRESH), WeChatApi.calls());
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Overwriting the refresh token stored under the client id + "_refresh_token" makes the
        // next refresh fail. The SDK then requests a new token, so the calls go REFRESH then TOKEN
        // and the identity stays the same.
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putString(AloneSdk.getConfigs().getClientId() + "_refresh_token", "revoked").commit();
        assertEquals(first.indentity, identity().indentity);
        assertEquals(asList(TOKEN, REFRESH, REFRESH, TOKEN), WeChatApi.calls());
    }

    @Test
    public void madeUpTokenIsRefused() {
        IdentityInfo made = identity();
        // A real identity with its snsToken replaced is refused with FAILED, and the uid stays
        // "0", so nobody is logged in.
        made.ids.put("snsToken", "made-up");
        Response<LoginInfo> r = this.<LoginInfo>call(cb -> AloneSdk.getAloneApi().loginByIdentity(made, cb)).response;
        assertEquals(RspCode.FAILED, r.code);
        assertEquals("微信授权无效", r.msg);
        assertEquals("0", AloneLoginStatus.get().getUid());
    }

    @Test
    public void userCancelsLogin() {
        // With WeChat answering -2, login ends in login_cancel_ret and the API is never called.
        WeChatApp.authAnswers(-2);
        sns.LoginByThirdSDKCmd("wechat");
        answer("login_cancel_ret");
        assertEquals(asList(), WeChatApi.calls());
    }

    @Test
    public void notInstalled() throws Exception {
        WeChatApp.uninstall();
        // With WeChat gone, each of the two requests first sends third_app_install_ret and then
        // its own failure, so cmds holds all four in order.
        sns.weixinShareWithPic("t", "d", picture(), "wechat", 1);
        answer("weixin_share_failed_ret");
        sns.checkThirdAccountIsRegis("wechat");
        answer("login_cancel_ret");
        assertEquals(asList("third_app_install_ret", "weixin_share_failed_ret", "third_app_install_ret",
                "login_cancel_ret"), cmds);
        // answer takes the first of the two third_app_install_ret answers still waiting, and it
        // names weixin as the missing app.
        assertEquals("weixin", answer("third_app_install_ret").optString("appName"));
    }

    @Test
    public void staleCallbackIsIgnored() throws Exception {
        sns.LoginByThirdSDKCmd("wechat");
        // the request is on its way to WeChat; before WeChat answers, an old answer comes again
        long end = System.currentTimeMillis() + 10000;
        // Polls every 5 ms for up to 10 seconds until the login request has been sent to WeChat.
        while (!sentToWeChat()) {
            assertTrue("no request to WeChat", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // A response with state "1" is fed in twice, once as a cancel and once with code "used".
        // The test expects the SDK to ignore both: the only cmd is the real login's
        // switchaccount_success_ret and the only API call is one TOKEN.
        SendAuth.Resp stale = new SendAuth.Resp();
        stale.state = "1";
        stale.errCode = -2;
        WeChat.get().onEntryResp(stale);
        stale.errCode = 0;
        stale.code = "used";
        WeChat.get().onEntryResp(stale);
        answer("switchaccount_success_ret");
        assertEquals(asList("switchaccount_success_ret"), cmds);
        assertEquals(asList(TOKEN), WeChatApi.calls());
    }

    private IdentityInfo identity() {
        // Fails with the response's message if no identity was obtained.
        Response<IdentityInfo> r = this.<IdentityInfo>call(cb -> AloneSdk.getAloneApi().getIdentity("wechat", new HashMap<>(), cb)).response;
        assertEquals(r.msg, RspCode.GET_IDENTITY_OK, r.code);
        return r.data;
    }

    /** Whether the app has started a request to WeChat (looked for without running the looper). */
    private static boolean sentToWeChat() {
        android.content.Intent i;
        // getNextStartedActivity consumes each started intent, so an intent checked here is not
        // seen again.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && WeChatApp.PACKAGE.equals(i.getComponent().getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private static String picture() throws Exception {
        // Writes a 120 by 80 PNG filled with one colour to the cache dir, replacing any earlier
        // file, and returns its path.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share.png");
        Bitmap bm = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }
}
