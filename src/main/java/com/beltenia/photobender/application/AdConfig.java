package com.beltenia.photobender.application;

import com.beltenia.photobender.util.TimeUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Configuration for Advertizement cadence etc. that can be loaded from Firebase Remote Config.
 */
public final class AdConfig {
	/**
	 * volatile is needed for double-checked locking, so other threads never see a partly built
	 * instance.
	 */
	private static volatile AdConfig instance;

	public static final long minAgeMillis = 7 * TimeUtils.MILLIS_PER_DAY;

	public static final long shortGapMillis = 3 * TimeUtils.MILLIS_PER_HOUR;

	public static final long longGapMillis = 3 * TimeUtils.MILLIS_PER_DAY;

	/** Lock for double-checked creation of the instance. */
	private final static Object lock = new Object();

	static final String tag = AdConfig.class.getSimpleName();

	/** Holds data that comes from remote config server. */
	public FirebaseRemoteConfig remoteConfig;

	public boolean loaded = false;

	public boolean fetchPending = false;

	private AdConfig() {
	}

	public static AdConfig getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new AdConfig();
				}
			}
		}
		return instance;
	}

	/**
	 * Never shown once any rate button or "No thanks" was pressed. Also requires more than 7 days
	 * since the last crash and more than 3 days since first run. An unset appFirstRunTime counts
	 * the whole current time as age. Then either no rate dialog has been shown yet and at least 3
	 * images were saved, or the dialog is over 3 hours old and an image was saved since.
	 */
	public static boolean shouldShowInterstitial(AppStats stats) {
		boolean result = false;

		if (stats.rateNoThanks || stats.rateNowPressed || stats.ratePressed) {
			result = false;
		} else if (stats.timeSinceCrash() > minAgeMillis) {
			final long now = TimeUtils.now();
			final long timeSinceStart = stats.appFirstRunTime > 0 ? now - stats.appFirstRunTime : now;

			if (timeSinceStart > AdConfig.longGapMillis) {
				if (stats.rateDialogTime == 0 && stats.rateDialogImagesSaved >= 3) {
					result = true;
				} else if (stats.rateDialogTime != 0 && stats.rateDialogImagesSaved > 0 && TimeUtils.now() - stats.rateDialogTime > AdConfig.shortGapMillis) {
					result = true; // Images saved since rate dialog was shown
				}
			}
		}

		return result;
	}

	/**
	 * Returns number of images after which to show an ad.
	 */
	public final int longEveryCount() {
		// The remote value is truncated to int.
		return (int) this.remoteConfig.getLong("interstitial_long_every", "configns:firebase");
	}

	/**
	 * Returns the interstitial load strategy from remote config.
	 */
	public final int loadStrategy() {
		return (int) this.remoteConfig.getLong("interstitial_load_strategy", "configns:firebase");
	}

	/**
	 * Returns the interstitial load strategy delay in millis, at least 5000.
	 */
	public final long loadStrategyDelay() {
		// Values at or below 5000, including zero and negatives, return 5000.
		final long v = this.remoteConfig.getLong("interstitial_load_strategy_delay", "configns:firebase");
		return v <= 5000 ? 5 * 1000 : v;
	}
}
