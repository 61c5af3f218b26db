package com.beltenia.photobender.application;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public final class DeviceConfig {

	public static DeviceConfig instance;

	public Context context;
	public int maxTextureSize;

	private DeviceConfig() {}

	private static int memoryClass;

	DeviceConfig(Context appContext) {
		this.context = appContext;
		// Falls back to 1200 when no size has been stored yet.
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		maxTextureSize = prefs.getInt("settings.max_texture_size", 1200);
	}

	private static final long REQUIRED_SDK_VERSION = Build.VERSION_CODES.KITKAT;

	@TargetApi(19)
	public final boolean isLowMemoryDevice() {
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Below KitKat, a memory class (in MB) under 40 counts as low memory. The value is also
		// kept in memoryClass.
		if (Build.VERSION.SDK_INT < REQUIRED_SDK_VERSION) { // before KitKat the memory class decides
			return (memoryClass = am.getMemoryClass()) < 40;
		}
		return am.isLowRamDevice(); // KitKat (API 19) and above
	}

	/**
	 * There is no licence source, so the app always reports unlicensed (and shows its banner).
	 */
	public final boolean isLicensed() {
		return false;
	}
}
