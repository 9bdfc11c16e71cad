/*
 * Checks that a string has visible content: null, "" and "  " fail, " a " passes.
 */
package com.alritra.framework.util;

public class Validator {
    /**
     * 非空且不全是空白
     */
    public static boolean isValidString(String s) {
        return s != null && s.trim().length() > 0;
    }
}
