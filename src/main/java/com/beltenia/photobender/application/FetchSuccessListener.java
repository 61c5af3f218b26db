package com.beltenia.photobender.application;

import android.util.Log;

import com.beltenia.photobender.BuildConfig;

/** Set a success listener for config fetch */
public final class FetchSuccessListener implements com.google.android.gms.a.b {
	final AdConfig adConfig;

	public FetchSuccessListener(AdConfig adConfig) {
		this.adConfig = adConfig;
	}

	/**
	 * Logs in debug builds only and changes no state.
	 */
	@Override
	public final void a() {
		if (BuildConfig.DEBUG) Log.i(AdConfig.tag, "OnSuccess, activating fetch.");
	}
}
