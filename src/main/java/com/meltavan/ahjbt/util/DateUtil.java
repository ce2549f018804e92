/*
 * Static wrappers around SimpleDateFormat that use a new formatter on each call, with the default
 * time zone and locale.
 */
package com.meltavan.ahjbt.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化与解析
 */
public final class DateUtil {

    public static String format(Date date, String pattern) {
        // A fresh formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared between callers.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Returns null for empty or unparsable text.
     */
    public static Date from(String text, String pattern) {
        if (text == null || "".equals(text)) {
            return null;
        }
        try {
            // Parsing is lenient by default, so month 13 rolls into the next year; text after a
            // full match is ignored.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private DateUtil() {}
}
