package com.alritra.zyycs;

public final class R {
	public static final class id {
		public static final int rl_container=0x7f020000;
		public static final int webview=0x7f020001;
	}
	public static final class drawable {
		public static final int icon=0x7f010000;
	}
	public static final class layout {
		public static final int activity_alritra_h5=0x7f030000;
	}
	public static final class string {
		public static final int LoginSDK=0x7f040000;
		public static final int PaySDKs=0x7f040001;
		public static final int WXAPPID=0x7f040002;
		public static final int WXAPPKEY=0x7f040003;
		public static final int allSdks=0x7f040004;
		public static final int app_name=0x7f040005;
		public static final int buildNumber=0x7f040006;
		public static final int buildType=0x7f040007;
		public static final int client_default=0x7f040008;
		public static final int defaultSDKs=0x7f040009;
		public static final int hall_version=0x7f04000a;
		public static final int main_channel_default=0x7f04000b;
		public static final int paychannel_default=0x7f04000c;
		public static final int pkgName=0x7f04000d;
		public static final int platform=0x7f04000e;
		public static final int special_default=0x7f04000f;
		public static final int subGameName=0x7f040010;
		public static final int sub_channel_default=0x7f040011;
		public static final int alritra_pay_properties=0x7f040012;
		public static final int alritra_third_properties=0x7f040013;
		public static final int ty_appId=0x7f040014;
		public static final int ty_appKey=0x7f040015;
		public static final int ty_clientId=0x7f040016;
		public static final int ty_cloudId=0x7f040017;
		public static final int ty_gameId=0x7f040018;
		public static final int ty_sdk_version=0x7f040019;
		public static final int ty_server_url=0x7f04001a;
		public static final int versionCode=0x7f04001b;
		public static final int versionName=0x7f04001c;
	}
}
