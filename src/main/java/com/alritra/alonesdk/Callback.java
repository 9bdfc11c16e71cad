package com.alritra.alonesdk;

/**
 * 单机sdk的结果回调。
 * code: 0 成功，1 失败，2 取消；具体业务结果见 response.code（{@link RspCode}）。
 */
public interface Callback<T> {
    void call(int code, Response<T> response);
}
