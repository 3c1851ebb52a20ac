package com.weibo.weibus.utils;

public class ParserUtil {
    /**
     * Answers defaultValue when the text is not a number.
     */
    public static long tryParseToLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
