/*
 * Millisecond time constants plus now(), which returns fixedTime when it is non-zero and the
 * system wall-clock time otherwise; FOREVER equals Long.MAX_VALUE.
 */
package com.beltenia.photobender.util;

public final class TimeUtils {
    public static long MILLIS_PER_MINUTE = 60 * 1000L;
    public static long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    public static long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
    public static long FOREVER = 0x7FFFFFFFFFFFFFFFL;

    private static long fixedTime = 0L;

    public static long now() {
        return fixedTime != 0L ? fixedTime : System.currentTimeMillis();
    }

}
