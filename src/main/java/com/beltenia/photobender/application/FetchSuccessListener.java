/*
 * Logs a debug message when the Remote Config fetch succeeds; activating the fetched values is
 * left to FetchCompleteListener, and the AdConfig held here is not read.
 */
package com.beltenia.photobender.application;

import android.util.Log;

import com.beltenia.photobender.BuildConfig;
import com.google.android.gms.tasks.OnSuccessListener;

/** Set a success listener for config fetch */
public final class FetchSuccessListener implements OnSuccessListener<Void> {
	final AdConfig adConfig;

	public FetchSuccessListener(AdConfig adConfig) {
		this.adConfig = adConfig;
	}

	@Override
	public final void onSuccess(Void result) {
		if (BuildConfig.DEBUG) Log.i(AdConfig.tag, "OnSuccess, activating fetch.");
	}
}
