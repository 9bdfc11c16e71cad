/*
 * Third-party user info plugin: getUserInfo answers a string map through an rx Observable.
 */
package com.alritra.gamecenter.android.thirdSDK;

import java.util.HashMap;

import rx.Observable;

/**
 * 第三方用户信息插件
 */
public interface SDKUserInfo extends SDK {
    Observable<HashMap<String, String>> getUserInfo(String from);
}
