/*
 * Single shared registry of SDKLifeMore plugins: the private constructor leaves get() as the only
 * way in, and getAll only delegates to SDKs.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKLifeMore;

import java.util.List;

/**
 * 更多生命周期管理类
 */
public class LifeMoreSDKs extends SDKs<SDKLifeMore> {
	private static LifeMoreSDKs instance = null;

	private LifeMoreSDKs() {
		super();
	}

	public static LifeMoreSDKs get() {
		if (instance == null) {
			instance = new LifeMoreSDKs();
		}
		return instance;
	}

	@Override
	public List<SDKLifeMore> getAll() {
		return super.getAll();
	}
}
