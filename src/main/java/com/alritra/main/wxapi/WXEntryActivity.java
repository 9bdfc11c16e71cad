/*
 * Receives WeChat callbacks. onCreate builds and registers an API client from the configured app
 * id, then passes the launching intent to it, and onNewIntent does the same for later intents. The
 * SDK then calls onResp, which forwards the response to the WeChat singleton when it exists and
 * closes the activity.
 */
package com.alritra.main.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.alritra.alonesdk.internal.config.Configs;
import com.alritra.gamecenter.android.third.WeChat;
import com.alritra.gamesdk.util.SDKLog;
import com.alritra.gamesdk.wechat.R;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private IWXAPI api;
	
	/**
	 * Lowest getWXAppSupportAPI() value for which checkVersion reports timeline as supported.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String appId = Configs.str(R.string.WXAPPID);
		api = WXAPIFactory.createWXAPI(this, appId, false);
        api.registerApp(appId);
        
		// Passes the launching intent to the client, with this activity as the handler whose onReq
		// or onResp it calls.
		api.handleIntent(getIntent(), this);
	}
	
	private void checkVersion() {
		int wxSdkVersion = api.getWXAppSupportAPI();
		if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION) {
			Toast.makeText(this, "wxSdkVersion = " + Integer.toHexString(wxSdkVersion) + "\ntimeline supported",
				Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "wxSdkVersion = " + Integer.toHexString(wxSdkVersion) + "\ntimeline not supported",
				Toast.LENGTH_LONG).show();
		}
	}
	
	private void openWeChat() {
		api.openWXApp();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent() return this latest intent instead of the one that first started the
		// activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		SDKLog.i("openid = " + resp.openId);
		WeChat weChat = WeChat.get();
		if (weChat != null) {
			weChat.onEntryResp(resp);
		} else {
			SDKLog.i("WeChat not init while onEntryResp");
		}
		// Closes the activity after every response, whether or not the singleton was found.
		finish();
	}
	
}
