/*
 * Carries one share request. The constructor stores the extra map reference as given, so changes
 * the caller makes to that map later show through here.
 */
package com.alritra.alonesdk.internal.event;

import java.util.Map;

/**
 * 分享内容：type 为分享方式，extra 为各方式所需参数（url、picRes、picResPath、path、scene）。
 */
public class ShareData {
    public String type;
    public String title;
    public String desc;
    public String url;
    public Map<Object, Object> extra;

    public ShareData(String type, String title, String desc, String url, Map<Object, Object> extra) {
        this.type = type;
        this.title = title;
        this.desc = desc;
        this.url = url;
        this.extra = extra;
    }
}
