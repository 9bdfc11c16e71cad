package com.alritra.alonesdk.internal.exception;

/**
 * sdk自己的异常：其 getMessage() 可直接展示给用户。
 */
public interface AloneError {
    String getMessage();
}
