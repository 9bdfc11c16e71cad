/*
 * Lazily created single registry of SDKLogin plugins; all list handling is inherited from SDKs.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKLogin;

/**
 * 登录管理类
 */
public class LoginSDKs extends SDKs<SDKLogin> {
	private static LoginSDKs instance = null;

	private LoginSDKs() {
		super();
	}

	public static LoginSDKs get() {
		if (instance == null) {
			instance = new LoginSDKs();
		}
		return instance;
	}
}
