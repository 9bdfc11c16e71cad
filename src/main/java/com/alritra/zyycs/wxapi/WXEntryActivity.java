/*
 * Empty subclass exposing the WeChat entry activity under this package.
 */
package com.alritra.zyycs.wxapi;

public class WXEntryActivity extends com.alritra.main.wxapi.WXEntryActivity {
	
}
