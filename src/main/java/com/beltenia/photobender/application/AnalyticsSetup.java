/*
 * Static helpers for third-party setup: starting the Flurry analytics agent, starting Crashlytics
 * through Fabric, building the app's store URIs, and reading a remote-config value that gates an
 * update promo. shouldShowUpdateInfo() reads AdConfig's shared remote config, so
 * AdConfig.getInstance().remoteConfig must be assigned before it is called.
 */
package com.beltenia.photobender.application;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.beltenia.photobender.BuildConfig;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

/**
 * Configuration options for third-party tools such as crash reporting and analytics.
 */
@SuppressWarnings("SpellCheckingInspection")
public final class AnalyticsSetup {

	public static int appCode = 13666;

	public static void startFlurry(Context ctx) {
		// Flurry's own logging and uncaught-exception capture are turned off, and a session
		// resumed within 60 seconds continues the previous one.
		new FlurryAgent.Builder().withLogEnabled(false).withCaptureUncaughtExceptions(false).withContinueSessionMillis(60 * 1000).build(ctx, "YOUR_FLURRY_API_KEY");
	}

	public static Uri marketUri() {
		return Uri.parse("market://details?id=com.beltenia.photobender");
	}

	public static Uri webStoreUri() {
		return Uri.parse("https://play.google.com/store/apps/details?id=com.beltenia.photobender");
	}

	/**
	 * Returns true if an "update" promo should be displayed,
	 */
	public static boolean shouldShowUpdateInfo() {
		final int maxVersion = (int) AdConfig.getInstance().remoteConfig.getLong("max_version_update_info", "configns:firebase");
		return 42 <= maxVersion;
	}

	/** Adds Fabric initialization. */
	public static void initCrashlytics(Context ctx) {
		// Any exception from Fabric setup is swallowed so startup goes on without crash reporting;
		// AppStats.logError checks Fabric.isInitialized() before each Crashlytics call for that
		// reason.
		try {
			// Initialize Fabric with crashlytics.
			Fabric.with(ctx, new Crashlytics());
		} catch (Exception e) {
			if (BuildConfig.DEBUG) {
				Log.d(NativeApplication.class.getSimpleName(), "Crashlytics initialization failed.");
			}
		}
	}

}
