package com.beltenia.photobender;

/**
 * Build settings that the Android build would generate.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 42;
}
