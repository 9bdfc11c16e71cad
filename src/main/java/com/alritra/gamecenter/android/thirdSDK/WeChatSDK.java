/*
 * Adapts a WeChat helper to the pay, login, user-info and share plug-in interfaces, and forwards
 * every call to it. onApplicationCreate builds the helper and registers this one instance with the
 * four shared registries under fixed names. It must therefore run before any other method, because
 * weChat stays null until then. The two empty lifecycle hooks take no action.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.alritra.alonesdk.internal.config.Configs;
import com.alritra.alonesdk.internal.data.info.OrderInfo;
import com.alritra.alonesdk.internal.data.info.TokenInfo;
import com.alritra.alonesdk.internal.data.server.Result;
import com.alritra.alonesdk.internal.event.ShareData;
import com.alritra.alonesdk.internal.pay.PayResult;
import com.alritra.alonesdk.internal.share.weChat.ShareResult;
import com.alritra.alonesdk.login.IdentityInfo;
import com.alritra.gamecenter.android.third.WeChat;
import com.alritra.gamecenter.android.thirdSDK.manager.LoginSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.PaySDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.ShareSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.UserInfoSDKs;
import com.alritra.gamesdk.wechat.R;

import java.util.HashMap;

import rx.Observable;

public class WeChatSDK implements SDKPay, SDKLogin, SDKUserInfo, SDKShare {
	/**
	 * Second registry key for payment, used alongside "weixin".
	 */
	private String payName = "wxh5";
	private WeChat weChat;


	@Override
	public void onActivityCreate(Activity activity) {
		weChat.onActivityCreate(activity);
	}

	@Override
	public void onApplicationCreate(Application application) {
		weChat = new WeChat(application);

		// Registering under both pay names means a lookup by either "weixin" or "wxh5" returns
		// this same object.
		PaySDKs.get().regist("weixin", this);
		PaySDKs.get().regist(payName, this);

		LoginSDKs.get().regist("wechat", this);

		UserInfoSDKs.get().regist("wechat", this);

		ShareSDKs.get().regist("wechat", this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	@Override
	public void onAttachBaseContext(Context context, Application application) {

	}

	@Override
	public Observable<IdentityInfo> getIdentity(	String type, HashMap<String, String> data) {
		// Falls back to "false" when data is null, lacks the key, or maps it to null; for example
		// {"refresh":"true"} passes "true" and {} passes "false".
		String refresh = "false";
		if (data != null && data.containsKey("refresh")) {
			refresh = data.get("refresh");
			if (refresh == null) {
				refresh = "false";
			}
		}
		return weChat.getIdentity(refresh);
	}

	@Override
	public Observable<Result<TokenInfo>> getToken(IdentityInfo identity, HashMap<String, String> data) {
		return weChat.getToken(identity, data);
	}

	@Override
	public Observable<HashMap<String, String>> getUserInfo(String from) {
		// The from argument is ignored; the helper decides what to return.
		return weChat.getUserInfo();
	}

	@Override
	public Observable<HashMap<String, String>> getPayInfo(String from) {
		// Ignores from and returns a one-entry map holding the app id string resource under
		// "wxappId".
		HashMap<String,String> map = new HashMap<>();
		map.put("wxappId",Configs.str(R.string.WXAPPID));
		return Observable.just(map);
	}

	@Override
	public Observable<PayResult> pay(String source, OrderInfo orderInfo) {
		return weChat.pay(source,orderInfo);
	}

	@Override
	public Observable<ShareResult> shareUrl(ShareData data) {
		return weChat.shareUrl(data);
	}

	@Override
	public Observable<ShareResult> sharePic(ShareData data) {
		return weChat.sharePic(data);
	}
	
}
