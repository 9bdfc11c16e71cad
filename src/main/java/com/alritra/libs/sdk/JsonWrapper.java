/*
 * Builds one JSON message: setCmd stores the response type under "cmd", set adds any other field,
 * and getJsonStr serializes the result.
 */
package com.alritra.libs.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发给脚本的一条消息：cmd 加上各个字段。
 */
public class JsonWrapper {
    private final JSONObject mJson = new JSONObject();

    public void setCmd(SDKResponseCallback.SDKResponseType type) throws JSONException {
        // The enum constant's name is the value, e.g. "login_success_ret".
        mJson.put("cmd", type.name());
    }

    public void set(String key, Object value) throws JSONException {
        mJson.put(key, value);
    }

    public String getJsonStr() {
        return mJson.toString();
    }
}
