/*
 * Share type paired with a boolean status flag.
 */
package com.alritra.alonesdk.internal.share.weChat;

/**
 * 分享结果
 */
public class ShareResult {
    public String type;
    public boolean status;
}
