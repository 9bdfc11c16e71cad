/*
 * Exercises account flows end to end. Each test either drives the SNS script bridge through sns or
 * calls AloneSdk.getAloneApi() directly, then reads the outcome with answer(cmd) or call(...). The
 * checks cover the local login store in AloneLoginDataManager, the in-memory AloneLoginStatus and
 * the test server's state. SMS codes come from server.lastSms(), and guest and phone logins come
 * from the loginGuest and registerPhone helpers of GameHarness.
 */
package com.alritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alritra.alonesdk.AloneSdk;
import com.alritra.alonesdk.RspCode;
import com.alritra.alonesdk.internal.data.info.UserListInfo;
import com.alritra.alonesdk.internal.data.local.AloneLoginData;
import com.alritra.alonesdk.internal.data.local.legacy.DataManager;
import com.alritra.alonesdk.internal.data.local.legacy.LocalLoginData;
import com.alritra.alonesdk.internal.data.server.ApiHelper;
import com.alritra.alonesdk.internal.login.AloneLoginDataManager;
import com.alritra.alonesdk.internal.login.AloneLoginStatus;
import com.alritra.host.Device;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import rx.observers.TestSubscriber;

/**
 * Jobs 3 to 8 and 10 to 13: accounts through the script bridge and AloneApi.
 */
public class AccountsTest extends GameHarness {
    private static final String PHONE = "13800138000";

    @Test
    public void quickLoginMakesAGuestThenReusesItsToken() {
        String guest = loginGuest();
        assertEquals(guest, loginGuest());
        assertEquals(1, AloneLoginDataManager.get().getAll().toBlocking().first().size());
    }

    @Test
    public void refusedStoredTokenIsCleaned() {
        // Seeds a stored record for id 555 with a token the server refuses, through the store
        // helper below.
        store("555", "expired");
        sns.Login(false);
        answer("login_failed_ret");
        // After the refused login the record is kept but its token is emptied, and the next quick
        // login yields a new guest rather than 555.
        assertEquals("", AloneLoginDataManager.get().findById("555").toBlocking().first().getToken());
        String guest = loginGuest();
        assertNotEquals("555", guest);
    }

    @Test
    public void legacySharedRecordIsUsedWhenNoneIsStored() {
        String guest = loginGuest();
        String token = AloneLoginStatus.get().getToken();
        // Clears the stored login data, leaving the legacy shared Realm written below as the only
        // place that holds the guest's id and token.
        AloneLoginDataManager.get().removeLoginData("").toBlocking().first();
        Realm shared = Realm.getInstance(DataManager.get().getSharedConfig());
        shared.executeTransaction(realm -> {
            LocalLoginData old = new LocalLoginData();
            old.setUserId(guest);
            old.setToken(token);
            realm.copyToRealmOrUpdate(old);
        });
        shared.close();
        // Getting the same guest id back shows that the login picked up the legacy record.
        assertEquals(guest, loginGuest());
    }

    @Test
    public void registerAndLoginBySmsCode() {
        // Requests an SMS code, registers with it, and then logs in with a second code and gets
        // the same userId; a wrong code must fail with a non-empty info message.
        sns.GetAuthCode(PHONE, "0");
        assertEquals("1", answer("get_authcode_result_ret").optString("result"));
        sns.registPhone(PHONE, server.lastSms(), "1");
        JSONObject registered = answer("switchaccount_success_ret");
        assertEquals("true", registered.optString("isRegist"));
        assertEquals(PHONE, registered.optString("mobile"));

        sns.GetAuthCode(PHONE, "2");
        answer("get_authcode_result_ret");
        sns.LoginByAuthCode(PHONE, server.lastSms(), "1");
        assertEquals(registered.optInt("userId"), answer("switchaccount_success_ret").optInt("userId"));

        sns.LoginByAuthCode(PHONE, "000000", "1");
        assertTrue(answer("login_failed_ret").optString("info").length() > 0);
    }

    @Test
    public void resetPasswordThenPasswordLogin() {
        String uid = registerPhone(PHONE);
        // A reset with the SMS code succeeds, and a second reset with a wrong code fails, so
        // secret1 stays the password.
        sns.GetAuthCode(PHONE, "1");
        answer("get_authcode_result_ret");
        sns.ResetPassWord(PHONE, "secret1", server.lastSms());
        answer("set_password_success_ret");
        sns.ResetPassWord(PHONE, "secret2", "000000");
        answer("set_password_failed_ret");

        // A successful password login stores the password locally.
        sns.LoginByPassword(PHONE, "secret1", "1");
        assertEquals(uid, answer("switchaccount_success_ret").optString("userId"));
        assertEquals("secret1", AloneLoginDataManager.get().findById(uid).toBlocking().first().getPwd());

        // A failed password login clears the stored password to empty.
        sns.LoginByPassword(PHONE, "wrong", "1");
        answer("login_failed_ret");
        assertEquals("", AloneLoginDataManager.get().findById(uid).toBlocking().first().getPwd());
    }

    @Test
    public void checkWhetherAPhoneIsRegistered() {
        // exist must read 1 for the registered number and 0 for an unused one, through both check
        // calls.
        registerPhone(PHONE);
        sns.CheckAccountIsRegisByPwd(PHONE, "");
        assertEquals(1, answer("check_accountmobile").optJSONObject("result").optInt("exist"));
        sns.CheckAccountIsRegisByAuthCode("13900000000", "");
        assertEquals(0, answer("check_accountmobile").optJSONObject("result").optInt("exist"));
    }

    @Test
    public void backupAddressAnswersWhenTheServerIsDown() {
        // The primary address is port 1 on loopback, where nothing listens, so only the backup
        // address, which is the test server's real URL, can answer.
        String isRegistered = "open/v5/user/isRegistered";
        ArrayList<String> backup = new ArrayList<>(Collections.singletonList(server.url() + isRegistered));
        HashMap<String, String> params = new HashMap<>();
        params.put("snsId", "mobile:" + PHONE);
        TestSubscriber<String> got = new TestSubscriber<>();
        ApiHelper.get().getString("http://127.0.0.1:1/" + isRegistered, params, true, backup).subscribe(got);
        // Waits up to 20000 ms for either a value or an error.
        Device.waitFor(() -> !got.getOnNextEvents().isEmpty() || !got.getOnErrorEvents().isEmpty(), 20000);
        got.assertNoErrors();
        assertTrue(got.getOnNextEvents().get(0), got.getOnNextEvents().get(0).contains("\"users\":[]"));
        // The backup list must still hold its one entry after use.
        assertEquals(1, backup.size());
    }

    @Test
    public void bindAMobileToTheGuest() {
        // Binding the guest to the phone with a valid code updates the current login info's
        // mobile; a wrong code gives upgrade_account_failed_ret with the same type.
        String guest = loginGuest();
        sns.GetAuthCode(PHONE, "3");
        answer("get_authcode_result_ret");
        sns.bindMobile(guest, PHONE, server.lastSms(), "1");
        assertEquals("mobile", answer("upgrade_account_success_ret").optString("type"));
        assertEquals(PHONE, AloneLoginStatus.get().getLoginInfo().mobile);

        sns.bindMobile(guest, PHONE, "000000", "1");
        assertEquals("mobile", answer("upgrade_account_failed_ret").optString("type"));
        // With no one logged in, bindSns is expected to fail with BIND_SNS_FAILED.
        AloneLoginStatus.get().clear();
        assertEquals(RspCode.BIND_SNS_FAILED, this.<com.alritra.alonesdk.internal.data.info.LoginInfo>call(cb -> AloneSdk.getAloneApi().bindSns(guest, null, cb)).response.code);
    }

    @Test
    public void switchOnlyToAGuestOrTheSamePhone() {
        // The current account ends as the last registered phone, so switching to the first phone
        // user is refused. A JSON value whose openId is the guest is accepted. An unknown id fails
        // and leaves uid at "0".
        String guest = loginGuest();
        String first = registerPhone(PHONE);
        registerPhone("13800138001");
        sns.SwitchAccount(first);
        assertTrue(answer("login_failed_ret").optString("info").contains("不是当前手机号"));
        sns.SwitchAccount("{\"openId\":\"" + guest + "\"}");
        assertEquals(guest, answer("switchaccount_success_ret").optString("userId"));
        sns.SwitchAccount("99999");
        assertEquals("用户id:[99999]不存在。", answer("login_failed_ret").optString("info"));
        assertEquals("0", AloneLoginStatus.get().getUid());
    }

    @Test
    public void localAccountsListedRefreshedAndRemoved() throws Exception {
        registerPhone(PHONE);
        // GetAllLocationUsers returns a JSON array whose first entry carries the phone.
        JSONArray users = new JSONArray(sns.GetAllLocationUsers());
        assertEquals(PHONE, users.getJSONObject(0).getString("phone"));

        Answer<UserListInfo> refreshed = call(cb -> AloneSdk.getAloneApi().refreshUserInfo(cb));
        assertEquals(RspCode.GET_DATA_OK, refreshed.response.code);
        assertEquals(PHONE, refreshed.response.data.users.get(0).mobile);

        sns.DeleteAccountByPhoneNum(PHONE);
        answer("delete_phone_record_success_ret");
        // Removing the already deleted phone again must fail with a code derived as
        // REMOVE_DATA_FAILED * 1000 + 1.
        assertEquals(RspCode.REMOVE_DATA_FAILED * 1000 + 1, this.<Void>call(cb -> AloneSdk.getAloneApi().removeLoginData(PHONE, cb)).response.code);
    }

    @Test
    public void getLoginDataAfterARestartLogsInWithTheStoredToken() {
        // With no stored account, getLoginData still answers GET_DATA_OK and logs no one in.
        assertEquals(RspCode.GET_DATA_OK, this.<String>call(cb -> AloneSdk.getAloneApi().getLoginData(true, cb)).response.code);
        assertEquals("0", AloneLoginStatus.get().getUid());
        String guest = loginGuest();
        // Clearing only the in-memory status, as after a restart, leaves the stored token for
        // getLoginData to log in with.
        AloneLoginStatus.get().clear();
        Answer<String> data = call(cb -> AloneSdk.getAloneApi().getLoginData(true, cb));
        assertTrue(data.response.data.contains(guest));
        assertEquals(guest, AloneLoginStatus.get().getUid());
    }

    @Test
    public void globalCallbackAndLogout() {
        Answer<String> global = new Answer<>();
        // The global callback keeps the last response it gets and must see the login's userId; it
        // is unset with null before logout.
        AloneSdk.getAloneApi().setGlobalCallback((code, response) -> global.response = response);
        String guest = loginGuest();
        assertTrue(global.response.data.contains("\"userId\":\"" + guest + "\""));
        AloneSdk.getAloneApi().setGlobalCallback(null);

        // Logout resets uid to "0" and empties the guest's stored token while keeping the record.
        AloneSdk.getAloneApi().logoutAccount("");
        assertEquals("0", AloneLoginStatus.get().getUid());
        assertEquals("", AloneLoginDataManager.get().findById(guest).toBlocking().first().getToken());
        AloneSdk.getAloneApi().exitGame("");
    }

    private static void store(String id, String token) {
        // Writes the record directly in a blocking transaction so it is in place before the next
        // call; copyToRealmOrUpdate replaces any record with the same id.
        AloneLoginDataManager.get().execTransactionBlocking(realm -> {
            AloneLoginData data = new AloneLoginData();
            data.setId(id);
            data.setToken(token);
            data.setLoginType("mobile_sms");
            data.setTime(System.currentTimeMillis());
            realm.copyToRealmOrUpdate(data);
        });
    }
}
