package com.alritra.main.wxapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.alritra.gamecenter.android.third.WeChat;
import com.alritra.gamesdk.util.SDKLog;

/**
 * WeChat hands its pay results to this activity, which passes each one to WeChat.onPayEntryResp and
 * finishes; intents are handled as in WXEntryActivity.
 */
public class WXPayEntryActivity extends WXEntryActivity {

	@Override
	public void onResp(BaseResp resp) {
		WeChat weChat = WeChat.get();
		if (weChat != null) {
			weChat.onPayEntryResp(resp);
		} else {
			SDKLog.i("WeChat not init while onPayEntryResp");
		}
		finish();
	}
}
