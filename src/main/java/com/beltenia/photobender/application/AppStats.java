/*
 * Keeps usage counters and rate-dialog and ad bookkeeping in one process-wide instance, persisted
 * in the "AppStatistics" SharedPreferences file, and reports events to Flurry and errors to
 * Crashlytics. load(ctx) must run first, because it creates the instance that getInstance()
 * returns. Callers change the public fields, call markStatsDirty(), and then save(ctx) writes
 * every persisted field, but only while that dirty flag is set. Per-tool counters live in
 * ToolStats objects that are replaced on each image load and reported as events when an image is
 * saved.
 */
package com.beltenia.photobender.application;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.beltenia.photobender.BuildConfig;
import com.beltenia.photobender.render.PhotoTexture;
import com.beltenia.photobender.util.Size;
import com.beltenia.photobender.util.TimeUtils;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class AppStats {

	/**
	 * Assigned only by load(); getInstance() throws NullPointerException while this is still null.
	 */
	private static AppStats instance;

	/**
	 * Per-tool counters for the image being edited; resetTools() and load() replace all five
	 * objects.
	 */
	public ToolStats bendTool = new ToolStats();
	public ToolStats undoTool = new ToolStats();

	public ToolStats stretchTool = new ToolStats();
	public ToolStats shrinkTool = new ToolStats();

	public ToolStats colorTool = new ToolStats();

	/**
	 * Time when rate popup or notice was shown last.
	 */
	public long rateDialogTime;

	/**
	 * How many images were saved since rate dialog was last seen.
	 */
	public int rateDialogImagesSaved;

	/**
	 * True if rate button on dialog was pushed.
	 */
	public boolean rateNowPressed;

	/**
	 * True if "No thanks" button on dialog was pushed.
	 */
	public boolean rateNoThanks;

	/**
	 * True if rate button on notice or dialog was pushed.
	 */
	public boolean ratePressed;

	/**
	 * Dialog has "Remind me later" button, this is true if it was pressed.
	 */
	public boolean rateLater;

	/**
	 * Total number of images saved.
	 */
	public int imagesSaved;

	/**
	 * Total number of images deleted by user.
	 */
	public int imagesDeleted;

	/**
	 * Time when last interstitial ad was seen;
	 */
	public long interstitialAdTime;

	/**
	 * Kept in memory only: neither load() nor save() stores it.
	 */
	public int adShownCount;

	int crashCounter;

	long lastCrashTime;

	/**
	 * With lastCrashTime still 0, the result equals TimeUtils.now() itself, so
	 * AdConfig.shouldShowInterstitial treats an app with no stored crash time as past its minimum
	 * age.
	 */
	public final long timeSinceCrash() {
		return TimeUtils.now() - lastCrashTime;
	}

	/**
	 * 0 means not yet stored; AdConfig.shouldShowInterstitial then uses the current time itself as
	 * the time since first run.
	 */
	public long appFirstRunTime;

	/**
	 * Static, so it is shared across instances: set by markStatsDirty() and cleared only after a
	 * commit in save() succeeds.
	 */
	private static boolean statsDirty = false;

	/**
	 * With interstitialAdTime still 0, the result equals TimeUtils.now() itself.
	 */
	public final long timeSinceInterstitial() {
		return TimeUtils.now() - interstitialAdTime;
	}

	public long lastSessionTime;

	public boolean zoomTutorialShown;

	/** App version for which update popup was accepted. */
	public int updateVersionAccepted;

	public boolean updateInfoShown;

	private AppStats() {
	}

	/**
	 * Counters for one tool; the bend and undo fields are filled only for those tools, but every
	 * instance saves, loads and resets all of them.
	 */
	public static final class ToolStats {
		public int usageCount;
		/**
		 * Three size buckets; save(), load() and toolUsageParams() all loop to sizes.length, so
		 * its length sets how many size keys exist.
		 */
		public int[] sizes = new int[3];

		// bend
		public int bendContinues;
		public int bendNotContinues;

		// undo
		public int undoShapeColor;
		public int undoShape;
		public int undoColor;

		/**
		 * Keys are prefix plus "." plus a name; for example, prefix "tool_bend" gives
		 * "tool_bend.usage" and "tool_bend.size0", and load() must build exactly the same keys.
		 */
		public final void save(String prefix, Editor editor) {
			prefix += ".";
			editor.putInt(prefix + "usage", usageCount);
			for (int i = 0; i < sizes.length; ++i) {
				editor.putInt(prefix + "size" + i, sizes[i]);
			}
			editor.putInt(prefix + "bendContinues", bendContinues);
			editor.putInt(prefix + "bendNotContinues", bendNotContinues);

			editor.putInt(prefix + "undoShapeColor", undoShapeColor);
			editor.putInt(prefix + "undoShape", undoShape);
			editor.putInt(prefix + "undoColor", undoColor);
		}

		/**
		 * Keys that are missing read as 0, so a first run yields all-zero counters.
		 */
		public static ToolStats load(String prefix, SharedPreferences prefs) {
			prefix += ".";
			ToolStats t = new ToolStats();
			t.usageCount = prefs.getInt(prefix + "usage", 0);
			for (int i = 0; i < t.sizes.length; ++i) {
				t.sizes[i] = prefs.getInt(prefix + "size" + i, 0);
			}
			t.bendContinues = prefs.getInt(prefix + "bendContinues", 0);
			t.bendNotContinues = prefs.getInt(prefix + "bendNotContinues", 0);

			t.undoShapeColor = prefs.getInt(prefix + "undoShapeColor", 0);
			t.undoShape = prefs.getInt(prefix + "undoShape", 0);
			t.undoColor = prefs.getInt(prefix + "undoColor", 0);
			return t;
		}
	}

	/**
	 * Replaces any existing instance, dropping unsaved changes, and leaves statsDirty as it was;
	 * each key here must match the one save() writes, or the value reads back as its default.
	 */
	public static void load(Context ctx) {
		instance = new AppStats();
		SharedPreferences prefs = ctx.getSharedPreferences("AppStatistics", Context.MODE_PRIVATE);
		instance.rateDialogTime = prefs.getLong("rateDlgTime", 0);
		instance.rateDialogImagesSaved = prefs.getInt("rateDlgImagesSaved", 0);
		instance.rateNowPressed = prefs.getBoolean("rateDlgRateNow", false);
		instance.rateNoThanks = prefs.getBoolean("rateDlgNoThanks", false);
		instance.ratePressed = prefs.getBoolean("buttonRatePressed", false);
		instance.rateLater = prefs.getBoolean("rateDlgLater", false);
		instance.imagesSaved = prefs.getInt("imagesSaved", 0);
		instance.imagesDeleted = prefs.getInt("imagesDeleted", 0);
		instance.interstitialAdTime = prefs.getLong("intersitialAdTime", 0);
		instance.crashCounter = prefs.getInt("crashCounter", 0);
		instance.lastCrashTime = prefs.getLong("lastCrashTime", 0);
		instance.appFirstRunTime = prefs.getLong("appFirstRunTime", 0);
		instance.zoomTutorialShown = prefs.getBoolean("zoomTutorialShown", false);
		instance.updateVersionAccepted = prefs.getInt("updateVersionAccepted", 0);
		instance.bendTool = ToolStats.load("tool_bend", prefs);
		instance.undoTool = ToolStats.load("tool_undo", prefs);
		instance.shrinkTool = ToolStats.load("tool_shrink", prefs);
		instance.stretchTool = ToolStats.load("tool_stretch", prefs);
		instance.colorTool = ToolStats.load("tool_color", prefs);
	}

	/**
	 * Throws NullPointerException when load() has not run yet; getInstanceOrNull() serves callers
	 * that may run earlier.
	 */
	public static AppStats getInstance() {
		if (instance == null) {
			throw new NullPointerException();
		} else {
			return instance;
		}
	}

	public static AppStats getInstanceOrNull() {
		return instance;
	}

	/**
	 * Returns true without touching storage when nothing is dirty. Otherwise it writes every
	 * persisted field and each non-null ToolStats, then commits synchronously; the dirty flag
	 * stays set on failure, so the next call writes everything again.
	 */
	public static boolean save(Context ctx) {
		if (!statsDirty) {
			return true;
		}

		boolean ok = true;
		// Only reached when dirty, and it throws if load() never ran.
		AppStats s = getInstance();
		SharedPreferences prefs = ctx.getSharedPreferences("AppStatistics", Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		e.putLong("rateDlgTime", s.rateDialogTime);
		e.putInt("rateDlgImagesSaved", s.rateDialogImagesSaved);
		e.putBoolean("rateDlgRateNow", s.rateNowPressed);
		e.putBoolean("rateDlgNoThanks", s.rateNoThanks);
		e.putBoolean("buttonRatePressed", s.ratePressed);
		e.putBoolean("rateDlgLater", s.rateLater);
		e.putInt("imagesSaved", s.imagesSaved);
		e.putInt("imagesDeleted", s.imagesDeleted);
		e.putLong("intersitialAdTime", s.interstitialAdTime);
		e.putInt("crashCounter", s.crashCounter);
		e.putLong("lastCrashTime", s.lastCrashTime);
		e.putLong("appFirstRunTime", s.appFirstRunTime);
		e.putBoolean("zoomTutorialShown", s.zoomTutorialShown);
		e.putInt("updateVersionAccepted", s.updateVersionAccepted);

		if (s.bendTool != null) {
			s.bendTool.save("tool_bend", e);
		}
		if (s.undoTool != null) {
			s.undoTool.save("tool_undo", e);
		}

		if (s.shrinkTool != null) {
			s.shrinkTool.save("tool_shrink", e);
		}
		if (s.stretchTool != null) {
			s.stretchTool.save("tool_stretch", e);
		}

		if (s.colorTool != null) {
			s.colorTool.save("tool_color", e);
		}

		ok &= e.commit();
		if (ok) {
			statsDirty = false;
		}

		if (!ok) {
			if (BuildConfig.DEBUG) Log.d(AppStats.class.getSimpleName(), "Stats failed to save.");
		} else {
			if (BuildConfig.DEBUG) Log.d(AppStats.class.getSimpleName(), "Stats " + AppStats.getInstance().toString());
		}
		return ok;
	}

	public static void markStatsDirty() {
		statsDirty = true;
	}

	/**
	 * Builds event parameters holding a single "select" entry.
	 *
	 * @param selector
	 * 		string value for select parameter in map.
	 */
	public static Map<String, String> selectParams(String selector) {
		// Returns a new mutable map, so callers can add more entries before logging.
		Map<String, String> params = new HashMap<>(4);
		params.put("select", selector);
		return params;
	}

	/**
	 * Fresh tool counters start before anything is reported, so later tool events cover this image
	 * only; a null image is logged like the example image.
	 */
	public final void logImageLoaded(PhotoTexture image) {
		resetTools();

		boolean isExample = image == null || image.isExample();
		if (isExample) {
			logEvent("Default_loaded", null);
		} else {
			// Both sides are -2, below 100, so sizeTier returns 0 and img_size is reported as "0"
			// here.
			Size fillSize = new Size(-2, -2);

			Map<String, String> params = new HashMap<>();
			params.put("img_tx_size", Integer.toString(sizeTier(image.width, image.height)));
			params.put("img_size", Integer.toString(sizeTier(fillSize.width, fillSize.height)));
			logEvent("Img_loaded", params);
		}
	}

	/**
	 * Sends one event for each tool with nonzero usage since the last image load, then one event
	 * named after the extension, e.g. "Img_saved_gif", and only the gif event carries fps. The
	 * tool counters are not reset here.
	 */
	public final void logImageSaved(boolean usedFrames, String extension, int w, int h, int fps, int framesAdded) {
		if (bendTool.usageCount > 0) {
			Map<String, String> params = toolUsageParams(bendTool);
			params.put("continues", Integer.toString(bendTool.bendContinues));
			params.put("not_continues", Integer.toString(bendTool.bendNotContinues));
			logEvent("Tool_bend", params);
		}

		if (undoTool.usageCount > 0) {
			Map<String, String> params = toolUsageParams(undoTool);
			params.put("shape", Integer.toString(undoTool.undoShape));
			params.put("color", Integer.toString(undoTool.undoColor));
			params.put("shape_color", Integer.toString(undoTool.undoShapeColor));
			logEvent("Tool_undo", params);
		}

		if (shrinkTool.usageCount > 0) {
			logEvent("Tool_shrink", toolUsageParams(shrinkTool));
		}

		if (stretchTool.usageCount > 0) {
			// The event name is matched by its exact spelling in Flurry, so renaming it starts a
			// separate series.
			logEvent("Tool_streach", toolUsageParams(stretchTool));
		}

		if (colorTool.usageCount > 0) {
			logEvent("Tool_color", toolUsageParams(colorTool));
		}

		Map<String, String> params = new HashMap<>();
		params.put("img_size", Integer.toString(sizeTier(w, h)));
		params.put("custom", usedFrames ? "1" : "0");
		params.put("frames_add", Integer.toString(framesAdded));

		if ("gif".equals(extension)) {
			params.put("fps", Integer.toString(fps));
		}

		logEvent("Img_saved_" + extension, params);

	}

	/**
	 * Returns a new mutable map holding usage and size_0..size_2, which logImageSaved extends with
	 * tool-specific entries.
	 */
	private static Map<String, String> toolUsageParams(ToolStats t) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("usage", Integer.toString(t.usageCount));
		for (int i = 0; i < t.sizes.length; ++i) {
			params.put("size_" + i, Integer.toString(t.sizes[i]));
		}
		return params;
	}

	/**
	 * rateDialogImagesSaved feeds AdConfig.shouldShowInterstitial, which needs at least 3 before
	 * any rate dialog was shown.
	 */
	public final void recordImageSaved() {
		++imagesSaved;
		++rateDialogImagesSaved;
		markStatsDirty();
	}

	public static void logSaveFailure(boolean animation) {
		logError("Failed saving " + (animation ? "animation" : "image"), null);
	}

	public static void logUpdate() {
		logEvent("update", null);
	}

	/**
	 * A null map selects the Flurry overload without parameters; the false argument logs the event
	 * as untimed.
	 */
	public static void logEvent(String event, Map<String, String> params) {
		if (params == null) {
			FlurryAgent.logEvent(event, false);
		} else {
			FlurryAgent.logEvent(event, params, false);
		}
	}

	/**
	 * Either argument may be null. Each is reported on its own, and only while
	 * Fabric.isInitialized() returns true.
	 */
	public static void logError(String message, Throwable throwable) {
		if (message != null && Fabric.isInitialized()) {
			Crashlytics.log(message);
		}

		if (throwable != null && Fabric.isInitialized()) {
			Crashlytics.logException(throwable);
		}
	}

	/**
	 * Each start should be paired with endFlurrySession for the same activity.
	 */
	public static void startFlurrySession(Activity activity) {
		FlurryAgent.onStartSession(activity);
	}

	public static void endFlurrySession(Activity activity) {
		FlurryAgent.onEndSession(activity);
	}

	/*
	 * Private implementation:
	 */

	/**
	 * Tier height for image sizes. Size tier is 0 for less than 100, then one tier per 205 pixels above 100.
	 */
	private static final int baseTierHeight = 205;

	/**
	 * Uses the longer side. Example: 1280x720 gives (1280 - 100) / 205 = 5, plus 1, so tier 6; a
	 * side of 99 gives 0, 100 to 304 gives 1, and 305 gives 2.
	 */
	private static int sizeTier(int w, int h) {
		int bigSize = Math.max(w, h);
		return bigSize < 100 ? 0 : ((bigSize - 100) / (baseTierHeight) + 1);
	}

	/**
	 * Called by logImageLoaded; the old ToolStats objects are dropped, not cleared.
	 */
	public final void resetTools() {
		bendTool = new ToolStats();
		undoTool = new ToolStats();
		shrinkTool = new ToolStats();
		stretchTool = new ToolStats();
		colorTool = new ToolStats();
	}

	/**
	 * Lists the results of public non-static methods whose names start with "get" or "is", called
	 * with no arguments. No method declared in AppStats meets all three tests, so the result is
	 * "[]" until such a getter is added.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (Method m : this.getClass().getDeclaredMethods()) {
			if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
				if (m.getName().startsWith("get") || m.getName().startsWith("is")) {
					try {
						sb.append(m.getName());
						sb.append(": ");
						sb.append(m.invoke(this, null).toString());
						sb.append("; ");
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}
		}
		sb.append("]");
		return sb.toString();
	}

}
