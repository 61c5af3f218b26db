package com.beltenia.photobender.application;

import android.util.Log;

import com.beltenia.photobender.BuildConfig;

/** Set a completion listener for config fetch */
public final class FetchCompleteListener implements com.google.android.gms.a.a<Void> {
	final AdConfig adConfig;

	public FetchCompleteListener(AdConfig adConfig) {
		this.adConfig = adConfig;
	}

	/**
	 * remoteConfig.b() runs only when task.a() is true, so adConfig.remoteConfig must be set by
	 * then. Otherwise only a debug message is logged.
	 */
	@Override final public void a(com.google.android.gms.a.c<Void> task) {
		if (task.a()) {
			adConfig.remoteConfig.b();
			if (BuildConfig.DEBUG) Log.i(AdConfig.tag, "Config params updated.");
		} else {
			if (BuildConfig.DEBUG) Log.i(AdConfig.tag, "Config params updated failed.");
		}
	}
}
