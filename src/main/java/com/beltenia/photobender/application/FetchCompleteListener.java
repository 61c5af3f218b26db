package com.beltenia.photobender.application;

import android.util.Log;

import com.beltenia.photobender.BuildConfig;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/** Set a completion listener for config fetch */
public final class FetchCompleteListener implements OnCompleteListener<Void> {
	final AdConfig adConfig;

	public FetchCompleteListener(AdConfig adConfig) {
		this.adConfig = adConfig;
	}

	/**
	 * remoteConfig.activateFetched() runs only when task.isSuccessful() is true, so
	 * adConfig.remoteConfig must be set by then. Otherwise only a debug message is logged. Either way
	 * the fetch is over, so fetchPending (set where the fetch starts) is cleared.
	 */
	@Override final public void onComplete(Task<Void> task) {
		adConfig.fetchPending = false;
		if (task.isSuccessful()) {
			adConfig.remoteConfig.activateFetched();
			if (BuildConfig.DEBUG) Log.i(AdConfig.tag, "Config params updated.");
		} else {
			if (BuildConfig.DEBUG) Log.i(AdConfig.tag, "Config params updated failed.");
		}
	}
}
