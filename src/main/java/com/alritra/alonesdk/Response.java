/*
 * Builds the single result type returned to callers, filling data, code and msg in one of three
 * ways: from a thrown error, from plain data, or from a server Result. Error messages are chosen
 * by the kind of throwable, and server failures fold the server's code into the SDK code.
 */
package com.alritra.alonesdk;

import com.alritra.alonesdk.internal.data.server.ApiUtil;
import com.alritra.alonesdk.internal.data.server.Result;
import com.alritra.alonesdk.internal.exception.AloneError;
import com.alritra.alonesdk.internal.exception.AloneRuntimeError;

/**
 * sdk向开发商统一返回的结果
 */
public class Response<T> {

    /**
     * 业务数据，由各个接口各自实现
     */
    public T data;

    /**
     * 业务代码：具体数值各个接口指定。
     */
    public int code;

    /**
     * 友好提示，开发商可展示给用户。
     */
    public String msg;

    /**
     * Data is always null here; the message comes from getThrowableMessage, not from the
     * throwable's own text unless it is an AloneError.
     */
    public static <T> Response<T> fromThrowable(int errCode, Throwable throwable) {
        Response<T> rs = new Response<>();
        rs.data = null;
        rs.code = errCode;
        rs.msg = getThrowableMessage(throwable);
        return rs;
    }

    public static <T> Response<T> fromData(int errCode, T data) {
        // The message comes from getMsgForCode, which gives no code-specific text for any code.
        return fromData(errCode, getMsgForCode(errCode), data);
    }

    public static <T> Response<T> fromData(int errCode, String errMsg, T data) {
        Response<T> rs = new Response<>();
        rs.data = data;
        rs.code = errCode;
        rs.msg = errMsg;
        return rs;
    }

    public static <T> Response<T> fromResult(int errCode, Result<T> result) {
        Response<T> rs = new Response<>();
        // A null result throws instead of producing a failed response, so callers must pass a
        // Result.
        if (result == null) {
            throw new AloneRuntimeError("result == null");
        } else {
            rs.data = result.getData();
            rs.msg = result.getInfo();
            // On failure the code becomes errCode times 1000 plus the server code, e.g. errCode 24
            // with server code 5 gives 24005; on success errCode is kept unchanged.
            if (result.isOk()) {
                rs.code = errCode;
            } else {
                // 服务器返回错误：SDK的code放大1000倍，再加上服务器的错误code
                rs.code = errCode * 1000 + result.getCode();
            }
        }
        return rs;
    }

    private static String getThrowableMessage(Throwable throwable) {
        String msg;
        // AloneError keeps its own message; network errors get the no-service text when the
        // network is available and the no-network text when it is not; everything else gets the
        // default text.
        if (throwable instanceof AloneError) {
            msg = throwable.getMessage();
        } else if (ApiUtil.isNetWorkError(throwable)) {
            if (ApiUtil.isNetAvailable()) {
                msg = ApiUtil.ERROR_MSG_NO_SERVICE;
            } else {
                msg = ApiUtil.ERROR_MSG_NO_NETWORK;
            }
        } else {
            msg = ApiUtil.ERROR_MSG_NO_DEFAULT;
        }
        return msg;
    }

    private static String getMsgForCode(int code) {
        // 目前没有按code区分的提示信息
        return "";
    }

}
