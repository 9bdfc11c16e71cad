/*
 * Lazily created single registry of SDKPush plugins; all list handling is inherited from SDKs.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKPush;

/**
 * 推送管理类
 */
public class PushSDKs extends SDKs<SDKPush> {
	private static PushSDKs instance = null;

	private PushSDKs() {
		super();
	}

	public static PushSDKs get() {
		if (instance == null) {
			instance = new PushSDKs();
		}
		return instance;
	}
}
