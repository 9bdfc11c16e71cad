/*
 * Lazily created single registry of exit handlers keyed by name; storage, locking and lookup all
 * come from the SDKs base.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKExit;

/**
 * 退出管理类
 */
public class ExitSDKs extends SDKs<SDKExit> {
	private static ExitSDKs instance = null;

	private ExitSDKs() {
		super();
	}

	public static ExitSDKs get() {
		if (instance == null) {
			instance = new ExitSDKs();
		}
		return instance;
	}
}
