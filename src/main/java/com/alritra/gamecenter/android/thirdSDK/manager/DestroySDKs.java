/*
 * Process-wide holder for SDKDestroy plugins, reached only through get() because the constructor
 * is private; the list handling comes from SDKs, and getAll returns the base class result
 * unchanged.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKDestroy;

import java.util.List;

/**
 * 销毁管理类
 */
public class DestroySDKs extends SDKs<SDKDestroy> {
	private static DestroySDKs instance = null;

	private DestroySDKs() {
		super();
	}

	public static DestroySDKs get() {
		if (instance == null) {
			instance = new DestroySDKs();
		}
		return instance;
	}

	@Override
	public List<SDKDestroy> getAll() {
		return super.getAll();
	}
}
