/*
 * Connects account, login, binding, avatar and weixin share requests to the AloneSdk API, and
 * turns each asynchronous result into a JSON message. A public method starts an SDK call. Its
 * Callback checks the outer int code and the Response's RspCode, then a private helper builds a
 * JsonWrapper whose command is an SDKResponseType and passes its string to
 * SDKResponseCallback.onCallJSFunction. Several flows run in two steps: an identity is fetched
 * first, by phone and password, by phone and SMS code, or by a third-party type. That identity is
 * then used to log in, register, bind or check whether the account exists. The only field besides
 * TAG is the eagerly created instance returned by getInstance.
 */
package com.alritra.libs.sdk;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.alritra.alonesdk.AloneSdk;
import com.alritra.alonesdk.Callback;
import com.alritra.alonesdk.Response;
import com.alritra.alonesdk.RspCode;
import com.alritra.alonesdk.internal.data.info.LoginInfo;
import com.alritra.alonesdk.internal.data.info.UserListInfo;
import com.alritra.alonesdk.internal.event.ShareData;
import com.alritra.alonesdk.login.IdentityInfo;
import com.alritra.alonesdk.login.SmsCodeType;
import com.alritra.framework.util.BitmapUtil;
import com.alritra.framework.util.FileManager;
import com.alritra.framework.util.Log;
import com.alritra.framework.util.SystemInfo;
import com.alritra.framework.util.Validator;
import com.alritra.libs.sdk.SDKResponseCallback.SDKResponseType;
import com.alritra.main.FrameworkHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SNSDelegate {
    static final String TAG = SNSDelegate.class.getSimpleName();

    /**
     * Created when the class loads, so getInstance never returns null and needs no lazy creation
     * or locking; the private constructor keeps this the only instance.
     */
    private static SNSDelegate instance_ = new SNSDelegate();

    private SNSDelegate() {
    }

    public static SNSDelegate getInstance() {
        return instance_;
    }

    /**
     * Shortcut that tags the profile message with the fixed default sdk name; all parsing and
     * sending happens in setAccountInfoWithSDK.
     */
    void setAccountInfo(String strJson, SDKResponseType type) {
        setAccountInfoWithSDK(strJson, type, "alritra");
    }

    /**
     * Expects strJson shaped like
     * {"result":{"code":0,"purl":...,"name":...,"sex":...,"phonenumber":...}}. If "result" or its
     * "code" is missing or malformed, org.json throws, the exception is printed, and nothing is
     * sent. A nonzero code also sends nothing.
     */
    void setAccountInfoWithSDK(String strJson, SDKResponseType type, String sdk){
        Log.d(TAG, "setAccountInfo");
        try {
            JSONObject stateJson = new JSONObject(strJson);
            JSONObject resultJson = stateJson.getJSONObject("result");
            int code = resultJson.getInt("code");

            if (code == 0) {
                // optString and optInt fill absent fields with an empty string and 0. A success
                // result with no profile fields therefore still sends a message, with those
                // defaults and the sdk tag.
                String head = resultJson.optString("purl");
                String name = resultJson.optString("name");
                int nSex = resultJson.optInt("sex");
                String phonenumber = resultJson.optString("phonenumber");
                JsonWrapper jsonWrapper = new JsonWrapper();
                jsonWrapper.setCmd(type);
                jsonWrapper.set("purl", head);
                jsonWrapper.set("name", name);
                jsonWrapper.set("sex", nSex);
                jsonWrapper.set("phonenumber", phonenumber);
                jsonWrapper.set("sdk", sdk);
                SDKResponseCallback.onCallJSFunction(jsonWrapper.getJsonStr());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens a LoginInfo into the login message. A string field is copied only when it is
     * non-empty, numeric fields are parsed with Integer.valueOf, and blank fields keep the local
     * defaults. isRegist arrives as the literal "true" or "false" chosen by the calling flow and
     * is sent as that string.
     */
    private void onLoginSuccess(LoginInfo _loginfo, SDKResponseType _respType,String isRegist) {
        try {
            String ip="";
            int port = 0;
            int uid = 0;
            int userType = 0;
            int isCreate = 0;
            String mobile = "";
            int changePwdCount = 0;
            String authorCode = "";
            String authInfo = "";
            // Build.MODEL is the device model name from the Android platform, sent as deviceModel.
            String model = Build.MODEL;
            String uName = "";
            String userEmail = "";
            String userPwd = "";
            // Defaults used when LoginInfo leaves the field empty. For example, connectTimeOut ""
            // and heartBeat "10" give connectTimeOut 35 and heartBeat 10 in the message.
            int connectTimeOut = 35;
            int heartBeat = 6;
            String loguploadurl = "";
            String logreporturl = "";
            String token = "";

            // Example: userId "1024" becomes uid 1024. A value that is not a decimal int, such as
            // "abc" or "3000000000", throws NumberFormatException. The catch at the end then
            // prints it and no login message is sent at all, so every numeric field must parse for
            // the receiver to see a success.
            if (!TextUtils.isEmpty(_loginfo.userId)) {
                uid = Integer.valueOf(_loginfo.userId);
            }
            if (!TextUtils.isEmpty(_loginfo.authorCode)) {
                authorCode = _loginfo.authorCode;
            }
            if (!TextUtils.isEmpty(_loginfo.token)) {
                token = _loginfo.token;
            }
            if (!TextUtils.isEmpty(_loginfo.userName)) {
                uName = _loginfo.userName;
            }
            if (!TextUtils.isEmpty(_loginfo.userEmail)) {
                userEmail = _loginfo.userEmail;
            }
            if (!TextUtils.isEmpty(_loginfo.userPwd)) {
                userPwd = _loginfo.userPwd;
            }
            if (!TextUtils.isEmpty(_loginfo.mobile)) {
                mobile = _loginfo.mobile;
            }

            if (!TextUtils.isEmpty(_loginfo.isCreate)) {
                isCreate  = Integer.valueOf(_loginfo.isCreate);
            }

            if (!TextUtils.isEmpty(_loginfo.changePwdCount)) {
                changePwdCount  = Integer.valueOf(_loginfo.changePwdCount) ;
            }

            if (!TextUtils.isEmpty(_loginfo.connectTimeOut)) {
                connectTimeOut = Integer.valueOf(_loginfo.connectTimeOut);
            }

            if (!TextUtils.isEmpty(_loginfo.heartBeat)) {
                heartBeat = Integer.valueOf(_loginfo.heartBeat);
            }

            // Field order in the wrapper does not matter for JSON readers, but every key here must
            // match what the receiver of the login message reads.
            JsonWrapper jsonWrapper = new JsonWrapper();
            jsonWrapper.setCmd(_respType);
            jsonWrapper.set("userId", uid);
            jsonWrapper .set("userName", uName);
            jsonWrapper.set("mobile", mobile);
            jsonWrapper .set("userEmail", userEmail);
            jsonWrapper.set("userType", userType);
            jsonWrapper.set("isCreate", isCreate);
            jsonWrapper.set("changePwdCount", changePwdCount);
            jsonWrapper.set("authorCode", authorCode);
            jsonWrapper.set("userPwd", userPwd);
            jsonWrapper.set("deviceModel", model);
            jsonWrapper.set("server", ip);
            jsonWrapper.set("port", port);
            jsonWrapper.set("authInfo", authInfo);
            jsonWrapper.set("heartBeat", heartBeat);
            jsonWrapper.set("connectTimeOut", connectTimeOut);
            jsonWrapper.set("loguploadurl", loguploadurl);
            jsonWrapper.set("logreporturl", logreporturl);
            jsonWrapper.set("isRegist", isRegist);
            jsonWrapper.set("token", token);

            // Sent only if every parse above succeeded; the whole body shares one try block.
            SDKResponseCallback.onCallJSFunction(jsonWrapper.getJsonStr());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports login_failed_ret with the SDK's message as info. Every login, switch, password, SMS
     * and third-party flow sends its failures through here.
     */
    private void onLoginFailure(int code, String result) {
        JsonWrapper jsonWrapper = new JsonWrapper();
        try {
            jsonWrapper.setCmd(SDKResponseType.login_failed_ret);
            jsonWrapper.set("info", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The send sits outside the try block. If setting a field throws, a message still goes out
        // with whatever was set before the exception; the other helpers below follow the same
        // pattern.
        SDKResponseCallback.onCallJSFunction(jsonWrapper.getJsonStr());
    }

    /**
     * Every flow that reports a cancel shares this message. That includes bindThirdSdk when its
     * identity step fails, so the receiver sees login_cancel_ret there as well.
     */
    private void onLoginCancel() {
        JsonWrapper jsonWrapper = new JsonWrapper();
        try {
            jsonWrapper.setCmd(SDKResponseType.login_cancel_ret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SDKResponseCallback.onCallJSFunction(jsonWrapper.getJsonStr());
    }

    /**
     * result is "1" when the SMS code request succeeded and "0" otherwise. msg carries the SDK
     * reason on failure and is empty on success. The two account-check methods also send this
     * message when their check call fails.
     */
    private void onGetAuthCode(String result, String phoneNum, String msg) {
        JsonWrapper jsonWrapper = new JsonWrapper();
        try {
            jsonWrapper.setCmd(SDKResponseType.get_authcode_result_ret);
            jsonWrapper.set("result", result);
            jsonWrapper.set("phone", phoneNum);
            jsonWrapper.set("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SDKResponseCallback.onCallJSFunction(jsonWrapper.getJsonStr());
    }

    /**
     * Starts the SDK's own login UI flow. The three checks in the callback are separate ifs, not
     * else-if. With outer code 1, the failure branch runs whatever the inner code is. With outer
     * code 0, a FAILED inner code also counts as failure.
     */
    public void Login(boolean singleEnable) {
        AloneSdk.getAloneApi().login(new Callback<LoginInfo>() {
            @Override
            public void call(int code, Response<LoginInfo> response) {
                // Success needs all three: outer code 0, a non-null response and inner
                // RspCode.SUCCESS. The message is login_success_ret with isRegist "false".
                if (code == 0  && response != null  && response.code == RspCode.SUCCESS)  {
                    //登录成功，返回获取到用户信息LoginInfo
                    onLoginSuccess(response.data, SDKResponseType.login_success_ret,"false");
                }
                if (code == 1 || response.code == RspCode.FAILED) {
                    //登录失败
                    onLoginFailure(code, response.msg);
                }
                if (code == 2) {

                    //登录取消
                    onLoginCancel();
                }
            }
        });
    }

    /**
     * Same three-way outcome as Login, but success requires RspCode.SWITCH_OK and is sent as
     * switchaccount_success_ret. Failure and cancel reuse the plain login messages.
     */
    public void SwitchAccount(String _userId) {
        AloneSdk.getAloneApi().switchAccount(_userId, new Callback<LoginInfo>() {
            @Override
            public void call(int code, Response<LoginInfo> response) {
                if (code == 0  && response != null  && response.code == RspCode.SWITCH_OK)  {
                    //登录成功，返回获取到用户信息LoginInfo
                    onLoginSuccess(response.data, SDKResponseType.switchaccount_success_ret,"false");
                }
                if (code == 1 || response.code == RspCode.SWITCH_FAILED) {
                    //登录失败
                    onLoginFailure(code, response.msg);
                }
                if (code == 2) {

                    //登录取消
                    onLoginCancel();
                }
            }
        });
    }

    /**
     * Maps the caller's type string to an SmsCodeType: "0" register, "1" password reset, "2"
     * login, "3" bind. Any other string keeps the REGIST default. A null type makes the string
     * switch throw NullPointerException before any request is made.
     */
    public void GetAuthCode(final String phoneNum, String type) {
        SmsCodeType _type = SmsCodeType.REGIST;
        switch (type) {
            case "0":
                _type = SmsCodeType.REGIST;
                break;
            case "1":
                _type = SmsCodeType.PWD_RESET;
                break;
            case "2":
                _type = SmsCodeType.LOGIN;
                break;
            case "3":
                _type = SmsCodeType.BIND;
                break;
        }
        AloneSdk.getAloneApi().getSmsCode(phoneNum, _type, new Callback<Void>() {
            @Override
            public void call(int code, Response<Void> response) {
                // Only outer 0 with GET_SMS_OK counts. Every other outcome is reported as result
                // "0" with the SDK message, so a caller can treat "1" as the sole success value.
                if (code == 0 && response.code == RspCode.GET_SMS_OK) {
                    onGetAuthCode("1", phoneNum, "");
                } else {
                    onGetAuthCode("0", phoneNum, response.msg);
                }
            }
        });
    }

    /**
     * Reports a completed password reset with just the set_password_success_ret command and no
     * further fields.
     */
    private void resetPassWordSuccess(LoginInfo _loginInfo) {
        JsonWrapper jsonWrapper = new JsonWrapper();
        try {
            jsonWrapper.setCmd(SDKResponseType.set_password_success_ret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SDKResponseCallback.onCallJSFunction(jsonWrapper.getJsonStr());
    }

    /**
     * Forwards the SDK's reason as info under set_password_failed_ret.
     */
    private void resetPassWordFailed(String _msg) {
        JsonWrapper jsonWrapper = new JsonWrapper();
        try {
            jsonWrapper.setCmd(SDKResponseType.set_password_failed_ret);
            jsonWrapper.set("info", _msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SDKResponseCallback.onCallJSFunction(jsonWrapper.getJsonStr());
    }

    /**
     * Picks the success or failure command and, in both cases, forwards the SDK message as info.
     * Unlike the other helpers, a JSONException here is not printed; the message is still sent.
     */
    private void deletePhoneNumCallBack(boolean isSuccess, String _info) {
        JsonWrapper jsonWrapper = new JsonWrapper();
        try {
            if (isSuccess) {
                jsonWrapper.setCmd(SDKResponseType.delete_phone_record_success_ret);
            } else {
                jsonWrapper.setCmd(SDKResponseType.delete_phone_record_failed_ret);
            }

            jsonWrapper.set("info", _info);
        } catch (JSONException e) {

        }
        SDKResponseCallback.onCallJSFunction(jsonWrapper.getJsonStr());
    }

    /**
     * Tells the receiver a third-party app is missing, with appName fixed to "weixin".
     * checkThirdAccountIsRegis and the three share methods send it before their own failure or
     * cancel message.
     */
    private void notInstalledWeiXin() {
        JsonWrapper jsonWrapper = new JsonWrapper();
        try {
            jsonWrapper.setCmd(SDKResponseType.third_app_install_ret);
            jsonWrapper.set("appName", "weixin");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SDKResponseCallback.onCallJSFunction(jsonWrapper.getJsonStr());
    }

    /**
     * The SDK call takes the SMS code before the new password, the reverse of this method's
     * parameter order. Any result other than outer 0 with RESET_PWD_OK becomes
     * set_password_failed_ret with the SDK message.
     */
    public void ResetPassWord(String phoneNum, String passWord, String Code) {
        AloneSdk.getAloneApi().resetPassword(phoneNum, Code, passWord, new Callback<LoginInfo>() {
            @Override
            public void call(int code, Response<LoginInfo> response) {
                if (code == 0 && response.code == RspCode.RESET_PWD_OK) {
                    resetPassWordSuccess(response.data);
                } else {
                    resetPassWordFailed(response.msg);
                }
            }
        });
    }

    /**
     * Asks the SDK to remove the stored login data for phoneNum. The reply reports the outcome and
     * carries response.msg either way.
     */
    public void DeleteAccountByPhoneNum(String phoneNum) {
        AloneSdk.getAloneApi().removeLoginData(phoneNum, new Callback<Void>() {
            @Override
            public void call(int code, Response<Void> response) {
                if (code == 0 && response.code == RspCode.REMOVE_DATA_OK) {
                    deletePhoneNumCallBack(true, response.msg);
                } else {
                    deletePhoneNumCallBack(false, response.msg);
                }
            }
        });
    }

    /**
     * Two-step login: first get a password identity for the phone, then log in with it. autoLogin
     * is on only for the exact string "1", and a null value throws before any request. Success is
     * sent as switchaccount_success_ret with isRegist "false".
     */
    public void LoginByPassword(String phoneNum, String passWord, String autoLogin) {
        boolean _auto = false;
        if (autoLogin.equals("1"))
            _auto = true;
        AloneSdk.getAloneApi().getMobilePwdIdentity(phoneNum, passWord, _auto, new Callback<IdentityInfo>() {
            @Override
            public void call(int code, Response<IdentityInfo> response) {
                // The identity step counts only with inner code 3. Any other result ends here as a
                // login failure.
                if (code == 0 && response.code == RspCode.GET_IDENTITY_OK) {
                    // The identity from the first step is passed straight to loginByIdentity. Its
                    // result goes through the same independent success, failure and cancel checks
                    // as Login.
                    AloneSdk.getAloneApi().loginByIdentity(response.data, new Callback<LoginInfo>() {
                        @Override
                        public void call(int loginCode, Response<LoginInfo> loginResponse) {
                            if (loginCode == 0  && loginResponse != null  && loginResponse.code == RspCode.SUCCESS)  {
                                //登录成功，返回获取到用户信息LoginInfo
                                onLoginSuccess(loginResponse.data, SDKResponseType.switchaccount_success_ret,"false");
                            }
                            if (loginCode == 1 || loginResponse.code == RspCode.FAILED) {
                                //登录失败
                                onLoginFailure(loginCode, loginResponse.msg);
                            }
                            if (loginCode == 2) {

                                //登录取消
                                onLoginCancel();
                            }
                        }
                    });
                } else {
                    onLoginFailure(code, response.msg);
                }
            }
        });
    }

    /**
     * Same two-step flow as LoginByPassword, but the identity comes from the phone number and SMS
     * code. Inside the callback, the int parameter named code shadows the method's code argument,
     * so there it means the SDK outcome.
     */
    public void LoginByAuthCode(final String phoneNum, String code, String autoLogin) {
        boolean _auto = false;
        if (autoLogin.equals("1"))
            _auto = true;
        AloneSdk.getAloneApi().getMobileSmsIdentity(phoneNum, code, _auto, new Callback<IdentityInfo>() {
            @Override
            public void call(int code, Response<IdentityInfo> response) {
                if (code == 0 && response.code == RspCode.GET_IDENTITY_OK) {
                    AloneSdk.getAloneApi().loginByIdentity(response.data, new Callback<LoginInfo>() {
                        @Override
                        public void call(int loginCode, Response<LoginInfo> loginResponse) {
                            if (loginCode == 0  && loginResponse != null  && loginResponse.code == RspCode.SUCCESS)  {
                                //登录成功，返回获取到用户信息LoginInfo
                                onLoginSuccess(loginResponse.data, SDKResponseType.switchaccount_success_ret,"false");
                            }
                            if (loginCode == 1 || loginResponse.code == RspCode.FAILED) {
                                //登录失败
                                onLoginFailure(loginCode, loginResponse.msg);
                            }
                            if (loginCode == 2) {

                                //登录取消
                                onLoginCancel();
                            }
                        }
                    });
                } else {
                    onLoginFailure(code, response.msg);
                }
            }
        });
    }

    /**
     * Registers a phone account: an SMS identity first, then registByMobile. Success needs
     * REGIST_OK rather than SUCCESS, and this is the only flow that sends isRegist "true", which
     * lets the receiver tell a new account from a returning login.
     */
    public void registPhone(String phoneNum, String code, String autoLogin) {
        boolean _auto = false;
        if (autoLogin.equals("1"))
            _auto = true;
        AloneSdk.getAloneApi().getMobileSmsIdentity(phoneNum, code, _auto, new Callback<IdentityInfo>() {
            @Override
            public void call(int code, Response<IdentityInfo> response) {
                if (code == 0 && response.code == RspCode.GET_IDENTITY_OK) {
                    AloneSdk.getAloneApi().registByMobile(response.data, new Callback<LoginInfo>() {
                        @Override
                        public void call(int loginCode, Response<LoginInfo> loginResponse) {
                            if (loginCode == 0  && loginResponse != null  && loginResponse.code == RspCode.REGIST_OK)  {
                                //登录成功，返回获取到用户信息LoginInfo
                                onLoginSuccess(loginResponse.data, SDKResponseType.switchaccount_success_ret,"true");
                            }
                            if (loginCode == 1 || loginResponse.code == RspCode.FAILED) {
                                //登录失败
                                onLoginFailure(loginCode, loginResponse.msg);
                            }
                            if (loginCode == 2) {

                                //登录取消
                                onLoginCancel();
                            }
                        }
                    });
                } else {
                    onLoginFailure(code, response.msg);
                }
            }
        });

    }

    /**
     * Checks whether a third-party account of _type is already registered, asking for a fresh
     * identity with refresh "true". The answer is sent as check_accountthirdsdk, with result.exist
     * 1 for registered and 0 otherwise.
     */
    public void checkThirdAccountIsRegis(String _type) {
        HashMap<String, String> _map = new HashMap<>();
        _map.put("refresh", "true");
        AloneSdk.getAloneApi().getIdentity(_type, _map, new Callback<IdentityInfo>() {
            @Override
            public void call(int code, Response<IdentityInfo> response) {
                // Only a successful identity step leads to checkIdentity. The identity object is
                // handed on unchanged.
                if (code == 0 && response.code == RspCode.GET_IDENTITY_OK) {
                    AloneSdk.getAloneApi().checkIdentity(response.data, new Callback<Boolean>() {
                        @Override
                        public void call(int checkCode, Response<Boolean> checkResponse) {
                            if (checkCode == 0 && checkResponse.code == RspCode.CHECK_IDENTITY_OK) {
                                if (checkResponse.data == Boolean.TRUE) {
                                    onCheckAccount(1, SDKResponseType.check_accountthirdsdk);
                                } else {
                                    onCheckAccount(0, SDKResponseType.check_accountthirdsdk);
                                }
                            }
                        }
                    });
                } else {
                    // On a failed identity step, two messages may go out in this order: the
                    // not-installed notice when the weixin app is absent, then a cancel when the
                    // outer code is 1 and the inner code is GET_IDENTITY_FAILED.
                    if (!FrameworkHelper.isWXAppInstalled()) {
                        notInstalledWeiXin();
                    }
                    if (code == 1 && response.code == RspCode.GET_IDENTITY_FAILED) {
                        onLoginCancel();
                    }
                }
            }
        });
    }

    /**
     * Logs in through a third-party type with refresh "false". Success is sent as
     * switchaccount_success_ret. Unlike checkThirdAccountIsRegis, a failed identity step does not
     * check whether the weixin app is installed; it sends a cancel for outer 1 with
     * GET_IDENTITY_FAILED.
     */
    public void LoginByThirdSDKCmd(final String _type) {
        HashMap<String, String> _map = new HashMap<>();
        _map.put("refresh", "false");
        AloneSdk.getAloneApi().getIdentity(_type, _map, new Callback<IdentityInfo>() {
            @Override
            public void call(int code, Response<IdentityInfo> response) {
                if (code == 0 && response.code == RspCode.GET_IDENTITY_OK) {
                    AloneSdk.getAloneApi().loginByIdentity(response.data, new Callback<LoginInfo>() {
                        @Override
                        public void call(int loginCode, Response<LoginInfo> loginResponse) {
                            if (loginCode == 0  && loginResponse != null  && loginResponse.code == RspCode.SUCCESS)  {
                                //登录成功，返回获取到用户信息LoginInfo
                                onLoginSuccess(loginResponse.data, SDKResponseType.switchaccount_success_ret,"false");
                            }
                            if (loginCode == 1 || loginResponse.code == RspCode.FAILED) {
                                //登录失败
                                onLoginFailure(loginCode, loginResponse.msg);
                            }
                            if (loginCode == 2) {

                                //登录取消
                                onLoginCancel();
                            }
                        }
                    });
                } else {

                    if (code == 1 && response.code == RspCode.GET_IDENTITY_FAILED) {
                        onLoginCancel();
                    }
                }
            }
        });
    }

    public void freshLocalIdentity() {
        AloneSdk.getAloneApi().refreshUserInfo(new Callback<UserListInfo>() {
            @Override
            public void call(int code, Response<UserListInfo> response) {

            }
        });
    }

    /**
     * Returns the SDK's stored login data synchronously as a string from getLoginDataSync(false).
     * No message goes through SDKResponseCallback.
     */
    public String GetAllLocationUsers() {
        return AloneSdk.getAloneApi().getLoginDataSync(false);
    }

    /**
     * Passes the url to the SDK's config object; nothing is reported back to the receiver.
     */
    public void updateServer(String url) {
        AloneSdk.getConfigs().updateServer(url);
    }

    public void LoginByType(String loginType) {
    }

    public void ShowLocalAccount() {
    }

    public List<String> GetLoginTypes() {
        List<String> list = new ArrayList<>();
        return list;
    }

    public String GetLastLoginType() {
        return "";
    }

    public boolean HasLocalAccount() {
        return false;
    }



    /**
     * _bindType is "mobile" for phone binding or the third-party type string from bindThirdSdk, so
     * the receiver can tell which binding succeeded.
     */
    private void onUpgradeAccountSuccess(String _bindType)
    {
        Log.d(TAG, "onSuccess--------------");
        JsonWrapper jsonWrapper = new JsonWrapper();
        try {
            jsonWrapper.setCmd(SDKResponseType.upgrade_account_success_ret);
            jsonWrapper.set("type", _bindType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SDKResponseCallback.onCallJSFunction(jsonWrapper.getJsonStr());
    }

    /**
     * Carries the SDK's reason as info, plus the same type value the success message would carry.
     */
    private void onUpgradeAccountFailed(String msg, String type)
    {
        Log.d(TAG, "onFailure--------------");
        JsonWrapper jsonWrapper = new JsonWrapper();
        try {
            jsonWrapper.setCmd(SDKResponseType.upgrade_account_failed_ret);
            jsonWrapper.set("info", msg);
            jsonWrapper.set("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SDKResponseCallback.onCallJSFunction(jsonWrapper.getJsonStr());
    }

    /**
     * Command-only message for a cancelled bind; it carries no type, unlike success and failure.
     */
    private void onUpgradeAccountCancel()
    {
        JsonWrapper jsonWrapper = new JsonWrapper();
        try {
            jsonWrapper.setCmd(SDKResponseType.upgrade_account_cancel_ret);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SDKResponseCallback.onCallJSFunction(jsonWrapper.getJsonStr());
    }


    /**
     * Binds a phone number to userId: an SMS identity is fetched, then bound with bindSns.
     * autoLogin is read with "1".equals, so a null value here simply means off instead of
     * throwing.
     */
    public void bindMobile(String userId, String phoneNum, String code, String autoLogin) {
        boolean isAutoLogin = "1".equals(autoLogin);
        AloneSdk.getAloneApi().getMobileSmsIdentity(phoneNum, code, isAutoLogin,new Callback<IdentityInfo>() {

            @Override
            public void call(int code, Response<IdentityInfo> response) {
                if (code == 0 && response.code == RspCode.GET_IDENTITY_OK) {

                    AloneSdk.getAloneApi().bindSns(userId, response.data, new Callback<LoginInfo>() {
                        @Override
                        public void call(int bindCode, Response<LoginInfo> bindResponse) {
                            // The checks are independent. Outer 1 gives a failure whatever the
                            // inner code is, outer 0 with BIND_SNS_FAILED gives one too, and outer
                            // 2 gives a cancel.
                            if (bindCode == 0  && bindResponse.code == RspCode.BIND_SNS_OK)  {
                                onUpgradeAccountSuccess("mobile");
                            }
                            if (bindCode == 1 || bindResponse.code == RspCode.BIND_SNS_FAILED) {
                                //绑定失败
                                onUpgradeAccountFailed(bindResponse.msg, "mobile");
                            }
                            if (bindCode == 2) {

                                //绑定取消
                                onUpgradeAccountCancel();
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Binds a third-party identity of _type to userId with refresh "false". Outcomes use the
     * upgrade_account messages tagged with _type. A failed identity step with outer 1 and
     * GET_IDENTITY_FAILED sends login_cancel_ret, not upgrade_account_cancel_ret.
     */
    public void bindThirdSdk(String userId, final String _type) {
        HashMap<String, String> _map = new HashMap<>();
        _map.put("refresh", "false");
        AloneSdk.getAloneApi().getIdentity(_type, _map, new Callback<IdentityInfo>() {
            @Override
            public void call(int code, Response<IdentityInfo> response) {
                if (code == 0 && response.code == RspCode.GET_IDENTITY_OK) {

                    AloneSdk.getAloneApi().bindSns(userId, response.data, new Callback<LoginInfo>() {
                        @Override
                        public void call(int bindCode, Response<LoginInfo> bindResponse) {
                            if (bindCode == 0  && bindResponse.code == RspCode.BIND_SNS_OK)  {
                                onUpgradeAccountSuccess(_type);
                            }
                            if (bindCode == 1 || bindResponse.code == RspCode.BIND_SNS_FAILED) {
                                //绑定失败
                                onUpgradeAccountFailed(bindResponse.msg, _type);
                            }
                            if (bindCode == 2) {

                                //绑定取消
                                onUpgradeAccountCancel();
                            }
                        }
                    });
                } else {

                    if (code == 1 && response.code == RspCode.GET_IDENTITY_FAILED) {
                        onLoginCancel();
                    }
                }
            }
        });

    }

    /**
     * Nests the flag in its own object, so the result field holds {"exist": 1} or {"exist": 0}.
     * _type decides whether the message reads as a mobile check or a third-party check.
     */
    public void onCheckAccount(int _isExist, SDKResponseType _type)
    {
        JsonWrapper jsonWrapper = new JsonWrapper();
        try {
            jsonWrapper.setCmd(_type);
            JSONObject exist = new JSONObject();
            exist.put("exist", _isExist);
            jsonWrapper.set("result", exist);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SDKResponseCallback.onCallJSFunction(jsonWrapper.getJsonStr());
    }

    /**
     * Asks whether _phoneNum already has an account. A password identity is built with autoLogin
     * on, then checkIdentity answers. The exist flag is sent as check_accountmobile, and a failed
     * check call is reported through the auth-code message with result "0".
     */
    public void CheckAccountIsRegisByPwd(final String _phoneNum, String password)
    {
        AloneSdk.getAloneApi().getMobilePwdIdentity(_phoneNum, "", true, new Callback<IdentityInfo>() {
            @Override
            public void call(int code, Response<IdentityInfo> response) {
                if (code == 0 && response.code == RspCode.GET_IDENTITY_OK) {
                    AloneSdk.getAloneApi().checkIdentity(response.data, new Callback<Boolean>() {
                        @Override
                        public void call(int checkCode, Response<Boolean> checkResponse) {
                            if (checkCode == 0 && checkResponse.code == RspCode.CHECK_IDENTITY_OK) {
                                if (checkResponse.data == Boolean.TRUE) {
                                    onCheckAccount(1, SDKResponseType.check_accountmobile);
                                } else {
                                    onCheckAccount(0, SDKResponseType.check_accountmobile);
                                }
                            } else {
                                onGetAuthCode("0", _phoneNum, checkResponse.msg);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same check as CheckAccountIsRegisByPwd, except the identity is built through the SMS
     * identity call. Results and failures use the same messages.
     */
    public void CheckAccountIsRegisByAuthCode(final String _phoneNum, final String _authCode)
    {
        AloneSdk.getAloneApi().getMobileSmsIdentity(_phoneNum, "", true, new Callback<IdentityInfo>() {
            @Override
            public void call(int code, Response<IdentityInfo> response) {
                if (code == 0 && response.code == RspCode.GET_IDENTITY_OK) {
                    AloneSdk.getAloneApi().checkIdentity(response.data, new Callback<Boolean>() {
                        @Override
                        public void call(int checkCode, Response<Boolean> checkResponse) {
                            if (checkCode == 0 && checkResponse.code == RspCode.CHECK_IDENTITY_OK) {
                                if (checkResponse.data == Boolean.TRUE) {
                                    onCheckAccount(1, SDKResponseType.check_accountmobile);
                                } else {
                                    onCheckAccount(0, SDKResponseType.check_accountmobile);
                                }
                            } else {
                                onGetAuthCode("0", _phoneNum, checkResponse.msg);
                            }
                        }
                    });
                }
            }
        });
    }

    public void setUserInfo(String name, String truename, String address, String idcardno, String phonenumber, String strSex, String sdk){
        Log.d(TAG,"setUserInfo");
    }

    public void getUserInfo(){
        Log.d(TAG,"getUserInfo");
    }

    /**
     * Generic command-only sender. Besides the avatar results, the share methods use it for their
     * success and failure commands.
     */
    public void onSetAvatarResult(SDKResponseType _type) {
        Log.d(TAG, "onSetPreAvatarResult--------------");
        JsonWrapper jsonWrapper = new JsonWrapper();
        try {
            jsonWrapper.setCmd(_type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SDKResponseCallback.onCallJSFunction(jsonWrapper.getJsonStr());
    }

    /**
     * Sets the avatar to an image url. The SDK is called only when Validator.isValidString accepts
     * the url; otherwise nothing is requested and nothing is reported.
     */
    public void setPreHeadUrl(String url) {
        Log.d(TAG, "setPreHeadUrl");
        if (Validator.isValidString(url) ) {
            AloneSdk.getAloneApi().setAvatar(url, new Callback<LoginInfo>() {
                @Override
                public void call(int code, Response<LoginInfo> response) {
                    // Success needs outer 0 and SET_AVATAR_OK. Every other outcome sends
                    // set_pre_head_failed_ret.
                    if (code == 0 && response.code == RspCode.SET_AVATAR_OK) {
                        onSetAvatarResult(SDKResponseType.set_pre_head_success_ret);
                    } else {
                        onSetAvatarResult(SDKResponseType.set_pre_head_failed_ret);
                    }
                }
            });
        }
    }

    public void setUserAvatar() {
        Log.d(TAG, "setUserAvatar");
        FrameworkHelper.setUserCustomAvatar();
    }

    /**
     * Saves the bitmap under the writable path, in a folder named after the product, as
     * user_new_head.jpg, creating the folder first if it is missing. It then uploads that file
     * through setUserAvatarByDir. An exception while saving is printed and skips the upload, so no
     * result message is sent. A null bitmap is only logged.
     */
    public void setUserAvatarByFile(Bitmap bm){
        Log.d(TAG,"setDefineHead");
        if(bm != null) {
            FileManager fileManager = FileManager.getInstance();
            String dir = fileManager.getWritablePath(true);
            try {
                // The product name from SystemInfo gives each product its own avatar folder under
                // the same writable path.
                dir += "/" + SystemInfo.getInstance().getProduct();
                if (!fileManager.isFileExist(dir)) {
                    fileManager.createDir(dir);
                }
                dir = dir + File.separator + "user_new_head.jpg";
                BitmapUtil.savePic(bm, dir);
                setUserAvatarByDir(dir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "上传的图片为空");
        }
    }

    /**
     * Uploads the image file at dir. The outcome is set_user_avatar_success_ret or
     * set_user_avatar_failed_ret, judged by the same SET_AVATAR_OK code as setPreHeadUrl.
     */
    public void setUserAvatarByDir(String dir) {
        Log.d(TAG, "setDefineHead:" + dir);
        AloneSdk.getAloneApi().uploadAvatar(dir, new Callback<LoginInfo>() {
            @Override
            public void call(int code, Response<LoginInfo> response) {
                if (code == 0 && response.code == RspCode.SET_AVATAR_OK) {
                    onSetAvatarResult(SDKResponseType.set_user_avatar_success_ret);
                } else {
                    onSetAvatarResult(SDKResponseType.set_user_avatar_failed_ret);
                }
            }
        });
    }

    public void postLifePic(){
        Log.d(TAG,"postLifePic");
        FrameworkHelper.postLifePic();
    }

    public void postLifePicByPath(String strPic) {
        Log.d(TAG, "userPostLifePic");
    }

    public void addFriend(String friendUid){
        Log.d(TAG,"addFriend");
    }

    public void deleteFriend(String friendUid){
        Log.d(TAG,"deleteFriend");
    }

    public void sendFriendReqVerify(String friendId, int isAgree){
        Log.d(TAG,"getFriendReqVerify");
    }

    public void getFriendList(){
        Log.d(TAG,"getFriendList");
    }

    public void getReqAddFriendList(){
        Log.d(TAG,"getReqAddFriendList");
    }

    public void getNearByList(){
        Log.d(TAG,"getNearByList");
    }

    public void getFriendContact() {
        Log.d(TAG,"getFriendContact");
    }

    public void inviteFriendContact() {
        Log.d(TAG,"inviteFriendContact");
    }

    public void getRank(String type, String rankName, String topCount) {
        Log.d(TAG,"getRank");
    }

    public void inviteFriend(){
        Log.d(TAG,"inviteFriend");
    }

    public void reportLBS(){
        Log.d(TAG,"reportLBS");
    }

    public void openFloatCrossWnd() {
        Log.d(TAG,"openFloatWnd");
    }

    public void hideFloatCrossWnd(){
        Log.d(TAG,"hideFloatCrossWnd");
    }

    public void registerHomeKeyReceiver() {
        Log.d(TAG, "registerHomeKeyReceiver");
    }

    public void unregisterHomeKeyReceiver() {
        Log.d(TAG, "unregisterHomeKeyReceiver");
    }

    public void thirdExtend(String strExtend, String sdkName) {
        Log.d(TAG,"thirdExtend cmd - " + strExtend);
    }

    /**
     * Shares a link. picRes holds the package resource named "icon" looked up by FrameworkHelper,
     * and scene is passed through as given. Only outer 0 with SHATE_OK counts as success. On any
     * other result, a missing weixin app adds the not-installed notice before
     * weixin_share_failed_ret.
     */
    public void weixinShare(String title, String des, String url, String type, int scene){
        Map map = new HashMap();
        map.put("url", url);
        map.put("picRes", FrameworkHelper.getPackageInnerRes("icon"));
        map.put("scene", scene);
        ShareData shareData = new ShareData(type,title, des, "", map);

        AloneSdk.getAloneApi().shareUrl(shareData, new Callback<String>() {
            @Override
            public void call(int code, Response<String> response) {
                if (code == 0 && response.code == RspCode.SHATE_OK) {
                    onSetAvatarResult(SDKResponseType.weixin_share_success_ret);
                } else {
                    if (!FrameworkHelper.isWXAppInstalled()) {
                        notInstalledWeiXin();
                    }
                    onSetAvatarResult(SDKResponseType.weixin_share_failed_ret);
                }
            }
        });
    }

    /**
     * Same flow and result rules as weixinShare. Here picRes is set to 0 and the icon's file path
     * goes in picResPath instead of a package resource.
     */
    public void weixinShareWithIconFile(String title, String des, String url, String iconPath, String nType, int scene){
        Map map = new HashMap();
        map.put("url", url);
        map.put("scene", scene);
        map.put("picRes", 0);
        map.put("picResPath", iconPath);

        ShareData shareData = new ShareData(nType, title, des, "", map);
        AloneSdk.getAloneApi().shareUrl(shareData, new Callback<String>() {
            @Override
            public void call(int code, Response<String> response) {
                if (code == 0 && response.code == RspCode.SHATE_OK) {
                    onSetAvatarResult(SDKResponseType.weixin_share_success_ret);
                } else {
                    if (!FrameworkHelper.isWXAppInstalled()) {
                        notInstalledWeiXin();
                    }
                    onSetAvatarResult(SDKResponseType.weixin_share_failed_ret);
                }
            }
        });
    }



    /**
     * Shares a picture file from picPath through sharePic rather than shareUrl. The SDK message is
     * logged before the outcome is checked, and the results follow the same rules as weixinShare.
     */
    public void weixinShareWithPic(String title, String des, String picPath, String type, int scene ){
        Map map = new HashMap();
        map.put("path", picPath);
        map.put("scene", scene);
        ShareData shareData = new ShareData(type,title, des, "", map);
        AloneSdk.getAloneApi().sharePic(shareData, new Callback<String>() {
            @Override
            public void call(int code, Response<String> response) {
                Log.d(TAG, response.msg);
                if (code == 0 && response.code == RspCode.SHATE_OK) {
                    onSetAvatarResult(SDKResponseType.weixin_share_success_ret);
                } else {
                    if (!FrameworkHelper.isWXAppInstalled()) {
                        notInstalledWeiXin();
                    }
                    onSetAvatarResult(SDKResponseType.weixin_share_failed_ret);
                }
            }
        });
    }


}
