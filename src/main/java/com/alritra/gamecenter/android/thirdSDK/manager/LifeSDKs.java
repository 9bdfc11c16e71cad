/*
 * Single shared registry of SDKLife plugins, created on the first get() call, with a regist
 * overload that derives each plugin's key from the plugin itself.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKLife;

import java.util.List;

/**
 * 生命周期管理类
 */
public class LifeSDKs extends SDKs<SDKLife> {
	private static LifeSDKs instance = null;

	private LifeSDKs() {
		super();
	}

	public static LifeSDKs get() {
		if (instance == null) {
			instance = new LifeSDKs();
		}
		return instance;
	}

	/**
	 * 按类名登记，同一个插件只登记一次。
	 */
	public void regist(SDKLife sdk) {
		// getClass() is the concrete runtime class, so subclasses of one plugin get separate keys;
		// a null sdk throws NullPointerException here.
		regist(sdk.getClass().getName(), sdk);
	}

	@Override
	public List<SDKLife> getAll() {
		return super.getAll();
	}
}
