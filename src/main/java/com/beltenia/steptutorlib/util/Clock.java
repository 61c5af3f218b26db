/*
 * Holds one cached uptime reading, so every caller between two sync() calls sees the same time;
 * now() returns 0 until sync() has run once.
 */
package com.beltenia.steptutorlib.util;

import android.os.SystemClock;

/**
 * Clock of the step library, on the uptime base that motion events use; now() returns the time
 * read by the latest sync()
 */
public final class Clock {

    private static long now;

    private Clock() {
    }

    /**
     * Read the current time
     */
    public static void sync() {
        now = SystemClock.uptimeMillis();
    }

    /**
     * Time read by the latest sync()
     * @return time in milliseconds
     */
    public static long now() {
        return now;
    }
}
