/*
 * Login plugin that extends SDK. getIdentity yields an IdentityInfo for a login type, and getToken
 * turns that identity into a server token Result, so callers chain the two.
 */
package com.alritra.gamecenter.android.thirdSDK;

import com.alritra.alonesdk.internal.data.info.TokenInfo;
import com.alritra.alonesdk.internal.data.server.Result;
import com.alritra.alonesdk.login.IdentityInfo;

import java.util.HashMap;

import rx.Observable;

/**
 * 登录插件：先取得身份，再用身份换取 token。
 */
public interface SDKLogin extends SDK {
    Observable<IdentityInfo> getIdentity(String type, HashMap<String, String> extras);

    Observable<Result<TokenInfo>> getToken(IdentityInfo identityInfo, HashMap<String, String> extras);
}
