/*
 * Serializable, so a message can be passed in Intent extras or Bundles.
 */
package com.alritra.alonesdk.internal.notify.model;

import java.io.Serializable;

/**
 * 推送消息
 */
public class PushMessage implements Serializable {
    public String alert;
    public String typushid;
    public String payload;
    /** 0 应用在前台，2 在后台，3 未运行 */
    public int state;
    public String packageName;
}
