/*
 * Empty subclass exposing the pay entry activity under this package.
 */
package com.alritra.zyycs.wxapi;

public class WXPayEntryActivity extends com.alritra.main.wxapi.WXPayEntryActivity {
	
}
