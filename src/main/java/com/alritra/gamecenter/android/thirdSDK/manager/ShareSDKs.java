/*
 * Lazily created single registry of share handlers keyed by name, built on the shared SDKs base.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKShare;

/**
 * 分享
 */
public class ShareSDKs extends SDKs<SDKShare> {
	private static ShareSDKs instance = null;

	private ShareSDKs() {
		super();
	}

	public static ShareSDKs get() {
		if (instance == null) {
			instance = new ShareSDKs();
		}
		return instance;
	}

}
