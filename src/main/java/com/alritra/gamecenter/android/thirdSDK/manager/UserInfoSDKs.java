/*
 * Lazily created single registry of user-info handlers keyed by name, built on the shared SDKs
 * base.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKUserInfo;

/**
 * 用户管理类
 */
public class UserInfoSDKs extends SDKs<SDKUserInfo> {
	private static UserInfoSDKs instance = null;

	private UserInfoSDKs() {
		super();
	}

	public static UserInfoSDKs get() {
		if (instance == null) {
			instance = new UserInfoSDKs();
		}
		return instance;
	}
}
