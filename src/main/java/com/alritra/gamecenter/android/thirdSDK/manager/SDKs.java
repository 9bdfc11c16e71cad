/*
 * Generic name-to-handler registry behind the typed managers: each subclass fixes the handler type
 * and supplies its own singleton. Every read and write locks on the internal map.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamesdk.util.SDKLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

abstract public class SDKs<T>  {
	private final HashMap<String, T> sdkMap = new HashMap<>();

	protected SDKs() {

	}

	public void regist(String name, T sdk) {
		synchronized (sdkMap) {
			SDKLog.i("register", sdk.getClass().getSimpleName() + " : [" + name + "]");
			// Registering a name that is already present replaces the earlier handler, so the last
			// registration wins.
			sdkMap.put(name, sdk);
		}
	}
	public T getSDK(String name) {
		synchronized (sdkMap) {
			return sdkMap.get(name);
		}
	}

	/**
	 * Returns a copy, so callers can iterate without holding the lock, but returns null rather
	 * than an empty list when nothing is registered.
	 */
	protected List<T> getAll() {
		synchronized (sdkMap) {
			List<T> list = null;
			if (sdkMap.size() > 0) {
				list = new ArrayList<>();
				list.addAll(this.sdkMap.values());
			}
			return list;
		}
	}

	/**
	 * Also null when empty; the key order follows the HashMap, not the order of registration.
	 */
	protected List<String> getKeys() {
		synchronized (sdkMap) {
			List<String> allNamelist = null;
			if (sdkMap.size() > 0) {
				Iterator<String> iter = sdkMap.keySet().iterator();
				allNamelist = new ArrayList<>(sdkMap.size());
				while (iter.hasNext()) {
					allNamelist.add(iter.next());
				}
			}
			return allNamelist;
		}
	}

}
