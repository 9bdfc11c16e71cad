/*
 * Lazily created single registry of payment handlers keyed by name; plug-ins register themselves
 * here, often under several names.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKPay;

/**
 * 支付管理类
 */
public class PaySDKs extends SDKs<SDKPay> {

	private static PaySDKs instance = null;

	private PaySDKs() {
		super();
	}

	public static PaySDKs get() {
		if (instance == null) {
			instance = new PaySDKs();
		}
		return instance;
	}
}
