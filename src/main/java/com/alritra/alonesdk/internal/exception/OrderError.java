/*
 * Checked order error that carries the server Result and the pay parameters.
 */
package com.alritra.alonesdk.internal.exception;

import com.alritra.alonesdk.internal.data.info.OrderInfo;
import com.alritra.alonesdk.internal.data.server.Result;

import java.io.PrintWriter;
import java.util.HashMap;

/**
 * 订单异常
 */

public class OrderError extends Exception implements AloneError {

    private final Result<OrderInfo> mResult;

    private final HashMap<String, String> mInfos;

    public OrderError(Result<OrderInfo> result, HashMap<String, String> infos) {
        this.mResult = result;
        this.mInfos = infos;
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        s.println("pay infos : ");
        s.println(mInfos == null ? "" : mInfos.toString());
        s.println("order result : ");
        s.println(mResult == null ? "" : mResult.toString());
    }

    @Override
    public String getMessage() {
        // No superclass message is set, so a null Result yields null.
        return mResult != null ? mResult.getInfo() : super.getMessage();
    }
}
