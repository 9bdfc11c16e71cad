/*
 * Integer codes that the SDK places in Response.code, grouped by area: general, login, payment,
 * push, avatar and sharing. Values 0 to 28 run in sequence, with 29 and 30 used for avatar and 31
 * and 32 for sharing.
 */
package com.alritra.alonesdk;

/**
 * 对外的返回信息的代码
 */
public interface RspCode {
    // 1. 平台通用返回信息代码
    int SUCCESS = 0;
    int FAILED  = 1;
    int CANCEL  = 2;

    // 2. 登录相关信息代码
    int GET_IDENTITY_OK         = 3;
    /**
     * When a code is passed to Response.fromResult and the server reports failure, it is
     * multiplied by 1000 and the server code added.
     */
    int GET_IDENTITY_FAILED     = 4;
    int CHECK_IDENTITY_OK       = 5;
    int CHECK_IDENTITY_FAILED   = 6;
    int REGIST_OK               = 7;
    int REGIST_FAILED           = 8;
    int GET_SMS_OK              = 9;
    int GET_SMS_FAILED          = 10;
    int GET_DATA_OK             = 11;
    int GET_DATA_FAILED         = 12;
    int REMOVE_DATA_OK          = 13;
    int REMOVE_DATA_FAILED      = 14;
    int SWITCH_OK               = 15;
    int SWITCH_FAILED           = 16;
    int BIND_SNS_OK             = 17;
    int BIND_SNS_FAILED         = 18;
    int RESET_PWD_OK            = 19;
    int RESET_PWD_FAILED        = 20;
    int GET_SNS_USERINFO_OK     = 21;
    int GET_SNS_USERINFO_FAILED = 22;

    // 3. 支付相关信息代码
    int PAY_SUCCESS         = 23;
    int PAY_FAILED          = 24;
    int PAY_CANCEL          = 25;
    int CONSUME_SUCCESS     = 26;
    int CONSUME_FAILED      = 27;

    // 4. Push相关信息代码
    int PUSH_MSG_RECEIVED   = 28;

    // 5. 上传头像信息代码
    int SET_AVATAR_OK       = 30;
    /**
     * Here failure is 29 and success is 30, unlike the other pairs where the OK code comes first.
     */
    int SET_AVATAR_FAILED   = 29;
    // 6.分享相关
    int SHATE_OK            = 31;
    int SHATE_FAILED        = 32;
}
