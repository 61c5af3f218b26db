// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), not the real library: no
// registry here serves it. Only what the app calls; it writes to the Android log, reports nothing.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    /**
     * Goes to logcat here, while real Crashlytics keeps log(msg) out of logcat.
     */
    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Logged exception", throwable);
    }
}
