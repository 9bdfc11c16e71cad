package com.alritra.alonesdk;

import com.alritra.alonesdk.internal.data.info.LoginInfo;
import com.alritra.alonesdk.internal.data.info.UserListInfo;
import com.alritra.alonesdk.internal.event.ShareData;
import com.alritra.alonesdk.login.IdentityInfo;
import com.alritra.alonesdk.login.SmsCodeType;
import com.alritra.alonesdk.pay.PayReq;

import java.util.HashMap;

/**
 * 单机sdk的公开功能接口的定义
 * 目前可用的实现类为：
 * {@link com.alritra.alonesdk.internal.AloneApiImpl}
 * 需要通过 {@link com.alritra.alonesdk.AloneSdk#getAloneApi()} 获取。
 */
public interface AloneApi {
    //region === 全局登录信息回调
    /**
     * 设置全局登录信息回调，当有登录回调产生时，会收到通知
     *
     * @param cb 信息结果
     */
    void setGlobalCallback(Callback<String> cb);
    //endregion

    //region === 检查是否登录和登录信息
    /**
     * 检查是否登录，若有登录数据，则自动登录
     *
     * @param refresh true 刷新并返回最新信息; false 直接返回内存中信息，有可能为空
     */
    void getLoginData(boolean refresh, Callback<String> cb);
    //endregion

    String getLoginDataSync(boolean refresh);

    /**
     * All results arrive through the callback. getLoginDataSync is the only method here that
     * returns its result directly.
     */
    void login(Callback<LoginInfo> cb);

    //region === 退出游戏
    /**
     * 退出游戏
     * @param gameInfo 游戏运营自定义内容
     */
    void exitGame(String gameInfo);
    //endregion

    //region === 注销账号
    /**
     * 注销账号
     *
     * @param openId 为""时，默认注销当前账号
     */
    void logoutAccount(String openId);
    //endregion

    //region === 获取短信验证码
    /**
     * 获取短信验证码
     *
     * @param mobile    电话
     * @param type      短信验证码类型
     * @param cb        信息结果
     */
    void getSmsCode(String mobile, SmsCodeType type, Callback<Void> cb);
    //endregion

    //region === 获取用户身份
    /**
     * 获取用户身份
     *
     * @param identityType   身份类型
     * @param identityParams 身份参数
     */
    void getIdentity(String identityType, HashMap<String, String> identityParams, Callback<IdentityInfo>cb);
    //endregion

    void checkIdentity(IdentityInfo identityInfo, Callback<Boolean> cb);

    /**
     * Yields an IdentityInfo, the same type that loginByIdentity, bindSns, registByMobile and
     * checkIdentity take.
     */
    void getMobileSmsIdentity(String mobile, String smsCode, boolean regist, Callback<IdentityInfo> cb);

    void getMobilePwdIdentity(String mobile, String password, boolean regist, Callback<IdentityInfo> cb);

    //region === 通过用户身份登录
    /**
     * 使用用户身份登录
     *
     * @param identity 用户身份
     * @param cb 信息结果
     */
    void loginByIdentity(IdentityInfo identity, Callback<LoginInfo> cb);
    //endregion

    //region === 渠道账号绑定
    /**
     * 绑定第三方账号
     *
     * @param snsType     第三方标识
     * @param identity    绑定账号的身份信息
     */
    void bindSns(String snsType, IdentityInfo identity, Callback<LoginInfo> cb);
    //endregion

    //region === 切换用户
    /**
     * 切换用户
     *
     * @param gameInfo 如果设置了此参数，
     *             1) 则获取其中的openId字段信息，将此openId指定的帐户设置为当前帐户，并将之前的帐户从内存中清除。
     *             2) 如果不存在此openId对应的用户，则清除当前内存中的帐号。
     *             如果没有设置该参数，
     *             1) 则仅清除当前内存中的帐号，保持本地文件存储中用户为多个用户的状态，并在中间弹出登录框，让用户自主选择账号
     * @param cb 信息结果
     */
    void switchAccount(String gameInfo, Callback<LoginInfo> cb);
    //endregion

    //region === 支付相关
    /**
     * 消耗
     */
    void consume(PayReq req, Callback<String> cb);

    /**
     * 支付
     */
    void pay(PayReq req, Callback<String> cb);

    //endregion

    //region === 修改用户信息
    /**
     * 上传头像图片
     */
    void uploadAvatar(String filePath, Callback<LoginInfo> cb);

    /**
     * 设置头像
     */
    void setAvatar(String gameInfo, Callback<LoginInfo> cb);

    /**
     * Unlike the other user-info methods, which report LoginInfo, this one reports UserListInfo.
     */
    void refreshUserInfo(Callback<UserListInfo> cb);
    //endregion

    void registByMobile(IdentityInfo identity, Callback<LoginInfo> cb);

    void resetPassword(String mobile, String smsCode, String newPwd, Callback<LoginInfo> cb);

    void getSnsUserInfo(String sns, Callback<HashMap<String,String>> cb);

    /**
     * The callback carries Void, so no data accompanies the outcome.
     */
    void removeLoginData(String openId, Callback<Void> cb);

    /**
     * Both share methods take the same ShareData and report a String result.
     */
    void shareUrl(ShareData shareData, Callback<String> cb);

    void sharePic(ShareData shareData, Callback<String> cb);

}
