/*
 * Parses a server reply shaped as {"result": {...}, "error": {...}} into a code, an info string
 * and typed data, where code 0 means success. parseBase does the shared work and calls a
 * ParseListener to fill the data. fromJson deserializes the whole result object with Gson, while
 * parseOrderInfo uses only its chargeInfo member. An error object, when present, overrides code
 * and info and clears the data; empty input gets code 10001 and unparsable JSON gets 10002.
 */
package com.alritra.alonesdk.internal.data.server;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.alritra.alonesdk.internal.data.info.OrderInfo;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @log Result类，用于处理保存返回信息
 */
public class Result<T> {
    /**
     * One Gson instance shared by every parse.
     */
    private static final Gson gson = new Gson();
    private int code;
    private String info;
    private T data;

    private Result() {
    }

    public String getInfo() {
        return info;
    }

    public int getCode() {
        return code;
    }

    public boolean isOk() {
        return code == 0;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Result{" +
                "code=" + code +
                ", info='" + info + '\'' +
                ", data=" + (data == null ? "null" : data.toString()) +
                '}';
    }

    public static Result<Void> fromVoid(int c, String i) {
        Result<Void> result = new Result<Void>();
        result.data = null;
        result.code = c;
        result.info = i;
        return result;
    }


    public static <T> Result<T> fromJson(String json, Class<T> t) {
        return fromJson(json, (Type) t);
    }

    public static <T> Result<T> fromJson(String json, Type t) {
        return parseBase(json, t, new ParseListener<T>() {
            @Override
            public void parseBaseFinish(Result<T> result, JSONObject json, Type type, Gson gson) {
                // The whole result object, code and info included, goes to Gson, which ignores
                // JSON keys that have no matching field in the type.
                result.data = gson.fromJson(json.toString(), type);
            }
        });
    }

    public static Result<OrderInfo> parseOrderInfo(String json) {
        return parseBase(json, OrderInfo.class, new ParseListener<OrderInfo>() {
            @Override
            public void parseBaseFinish(Result<OrderInfo> result, JSONObject json, Type type, Gson gson) {
                JSONObject objectChargeInfo = json.optJSONObject("chargeInfo");
                if (objectChargeInfo != null) {
                    result.data = gson.fromJson(objectChargeInfo.toString(), OrderInfo.class);
                    // chargeData is stored as the raw JSONObject rather than going through Gson.
                    // Without chargeInfo, data stays null even when code is 0.
                    result.data.chargeData = objectChargeInfo.optJSONObject("chargeData");
                }
            }
        });

    }

    private static <T> Result<T> parseBase(String json, Type t, ParseListener<T> listener) {
        Result<T> result = new Result<T>();
        if (TextUtils.isEmpty(json)) {
            setEmptyJsonResult(result);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONObject objectResult = jsonObject.optJSONObject("result");
                if (objectResult != null) {
                    result.info = objectResult.optString("info", "");
                    // A result object with no code counts as success (0).
                    result.code = objectResult.optInt("code", 0);
                    // Void targets skip the listener, so data stays null.
                    if (!t.equals(Void.class)) {
                        listener.parseBaseFinish(result, objectResult, t, gson);
                    }
                }
                JSONObject objectError = jsonObject.optJSONObject("error");
                if (objectError != null) {
                    result.info = objectError.optString("info");
                    // Example: {"error":{"info":"x"}} gives code 10000 and info "x". The error
                    // object is read after the result object, so it wins when both are present.
                    result.code = objectError.optInt("code", 10000);
                    result.data = null;
                }
            } catch (JSONException e) {
                // Also reached when the text is valid JSON but not an object, such as an array.
                setErrorJsonResult(result, json);
            }

        }
        return result;
    }


    private static <T> void setEmptyJsonResult(Result<T> result) {
        result.code = 10001;
        result.info = "json = null";
        result.data = null;
    }

    private static <T> void setErrorJsonResult(Result<T> result, String json) {
        result.code = 10002;
        result.info = "json error : " + json;
        result.data = null;
    }

    private interface ParseListener<T> {
        void parseBaseFinish(Result<T> result, JSONObject json, Type type, Gson gson);
    }
}
