package com.alritra.alonesdk.push;

import com.alritra.alonesdk.Callback;
import com.alritra.alonesdk.internal.notify.model.PushMessage;

/**
 * 推送功能接口
 */
public interface PushService {
    /**
     * 设置推送消息监听，之前保存的消息会立即回调。
     */
    void setListener(Callback<PushMessage> observer);
}
