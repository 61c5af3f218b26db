/*
 * Loads and shows an interstitial ad, and hands the timing of load requests to a swappable
 * AdStrategy. The host drives the strategy through start, resume and pause. showAd records stats,
 * shows a loaded ad and then installs a listener. That listener counts network-error load failures
 * in failCount, tells the strategy when the ad closes, and runs the caller's fallback. getWaitTime
 * combines remote config values with session stats into the delay before the next ad may show.
 * ImmediateAdStrategy reloads straight after a close, while DelayedAdStrategy schedules loads on
 * resume through a Handler and cancels them on pause.
 */
package com.beltenia.photobender;

import android.app.Activity;
import android.os.Handler;

import com.beltenia.photobender.application.AdConfig;
import com.beltenia.photobender.application.AppStats;
import com.beltenia.photobender.util.TimeUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;


/**
 * Loads and shows an interstitial ad; when ads are requested is decided by an {@link AdStrategy}.
 */
public class InterstitialAdManager {

    private static final String TAG = InterstitialAdManager.class.getSimpleName();

    /**
     * Created once in the constructor; both strategies reach this same instance through their
     * manager field to check loading and loaded state.
     */
    private final InterstitialAd interstitial;
    /**
     * Starts as ImmediateAdStrategy; setStrategy replaces it, and each lifecycle call and close
     * goes to whichever strategy is current at that moment.
     */
    private AdStrategy strategy;
    /**
     * Counts only failures reported to onAdFailedToLoad() with code 2, and onAdLoaded() resets it
     * to 0. Once it reaches 5, isFailLimitReached() holds and neither strategy reloads on resume.
     */
    int failCount;

    public InterstitialAdManager(Activity activity, String adTestId) {
        interstitial = AdHelper.createInterstitial(activity, adTestId);
        strategy = new ImmediateAdStrategy(this);
    }

    public final void start() {
        strategy.onStart();
    }

    public final void resume() {
        strategy.onResume();
    }

    public final void pause() {
        strategy.onPause();
    }

    public final void loadAd() {
        // A request already in flight makes this a no-op, so repeated resume or close calls never
        // stack requests.
        if (interstitial.isLoading()) {
            return;
        }
        AdHelper.requestAd(interstitial);
    }

    public final boolean isFailLimitReached() {
        return failCount >= 5;
    }

    public final void showAd(final Runnable fallback, final Runnable onPressed) {
        // fallback is required because it runs either at once when nothing is loaded or after the
        // shown ad closes; onPressed may be null.
        if (fallback == null) {
            throw new NullPointerException();
        }
        if (!interstitial.isLoaded()) {
            fallback.run();
            return;
        }

        // Stats are updated before showing: interstitialAdTime feeds timeSinceInterstitial in
        // getWaitTime, and adShownCount selects the long or short interval there.
        AppStats stats = AppStats.getInstance();
        stats.interstitialAdTime = TimeUtils.now();
        stats.adShownCount++;
        AppStats.markStatsDirty();
        AppStats.logEvent("InterAd_show", null);

        interstitial.show();
        interstitial.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                failCount = 0;
            }

            @Override
            public void onAdFailedToLoad(final int i) {
                switch (i) {
                    // Only network errors raise failCount; other error codes leave it as it is.
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        failCount++;
                        break;
                }
            }

            @Override
            public void onAdClosed() {
                // The strategy hears about the close before the fallback runs: Immediate starts a
                // reload, Delayed sets skipNext for the next resume.
                strategy.onAdClosed();
                fallback.run();
            }

            @Override
            public void onAdLeftApplication() {
                AppStats.getInstance();
                AppStats.logEvent("InterAd_pressed", null);
                if (onPressed != null) {
                    onPressed.run();
                }
            }
        });
    }

    public static boolean canShowNow() {
        return getWaitTime() <= 0;
    }

    /**
     * Returns how long until an ad may show, with zero or less meaning now; the config values are
     * in seconds and are scaled by 1000 to compare with TimeUtils.now() differences.
     */
    public static long getWaitTime() {
        final AppStats session = AppStats.getInstance();
        AdConfig config = AdConfig.getInstance();
        if (config.shouldShowInterstitial(session)) {
            // Not a good time to show an ad:
            return TimeUtils.FOREVER;
        }

        config = AdConfig.getInstance();
        // A fresh AdConfig lookup: a loaded config allows showing at once, and a fetch still
        // pending blocks indefinitely.
        if (config.loaded) {
            return 0;
        }
        if (config.fetchPending) {
            return TimeUtils.FOREVER;
        }

        // Negative once the configured start delay has passed since lastSessionTime, so the max
        // below then leaves only the interval wait. Example: a 30 s delay with the session 10 s
        // old gives 20000.
        long appStartWaitTime = config.remoteConfig.getLong("interstitial_app_start_dtime", "configns:firebase") * 1000L
                - (TimeUtils.now() - session.lastSessionTime);

        int longEvery = config.longEveryCount();
        // A zero or negative count from config falls back to 3. With 3, adShownCount 2 gives
        // (2+1)%3 == 0 and takes the long interval, while counts 0 and 1 take the short one.
        if (longEvery <= 0) {
            longEvery = 3;
        }
        // Every longEvery-th ad waits for the longer interval.
        boolean longPath = ((session.adShownCount + 1) % longEvery == 0);
        long waitTime = longPath
                ? config.remoteConfig.getLong("interstitial_min_dtime_long", "configns:firebase") * 1000L
                : config.remoteConfig.getLong("interstitial_min_dtime", "configns:firebase") * 1000L;
        long waitRemaining = waitTime - session.timeSinceInterstitial();
        // Clamped at zero so a long gap since the last ad cannot offset the app-start wait in the
        // max.
        if (waitRemaining < 0) {
            waitRemaining = 0;
        }
        return Math.max(appStartWaitTime, waitRemaining);
    }

    public final void setStrategy(AdStrategy strategy) {
        this.strategy = strategy;
    }

    public static interface AdStrategy {
        void onStart();
        void onResume();
        void onPause();
        void onAdClosed();
    }

    public static final class ImmediateAdStrategy implements AdStrategy {
        InterstitialAdManager manager;

        public ImmediateAdStrategy(InterstitialAdManager manager) {
            this.manager = manager;
        }

        @Override
        public void onStart() {
            manager.loadAd();
        }
        @Override
        public void onResume() {
            // Retries on resume only after at least one network failure and while fewer than 5
            // have been counted.
            if (manager.failCount > 0 && !manager.isFailLimitReached()) {
                manager.loadAd();
            }
        }
        @Override
        public void onPause() {
        }
        @Override
        public void onAdClosed() {
            manager.loadAd();
        }
    }

    /**
     * Defers loading by getWaitTime() minus startOffset. Its Handler binds to the constructing
     * thread's Looper, so posted loads run on that thread.
     */
    public static final class DelayedAdStrategy implements AdStrategy {

        InterstitialAdManager manager;
        private Handler handler;
        private long startOffset;
        private ShowAdRunnable showRunnable;
        private boolean skipNext;

        public DelayedAdStrategy(InterstitialAdManager manager, long startOffset) {
            this.manager = manager;
            this.startOffset = startOffset;
            this.handler = new Handler();
            this.showRunnable = new ShowAdRunnable();
        }

        @Override
        public void onStart() {
        }
        @Override
        public void onResume() {
            // Pending network retries take priority over scheduling.
            if (manager.failCount > 0 && !manager.isFailLimitReached()) {
                manager.loadAd();
                return;
            }
            if (manager.interstitial.isLoading()) {
                return;
            }
            // When interstitial.isLoaded() is true, a resume does nothing unless an ad was closed
            // since the last scheduling. skipNext is cleared right after.
            if (manager.interstitial.isLoaded() && !skipNext) {
                return;
            }
            skipNext = false;

            // Example: a 20000 ms wait with startOffset 5000 posts the load 15000 ms later; a wait
            // at or below the offset loads immediately.
            long wait = getWaitTime() - startOffset;
            if (wait <= 0) {
                manager.loadAd();
            } else {
                handler.postDelayed(showRunnable, wait);
            }
        }
        @Override
        public void onPause() {
            // Drops any scheduled load so none fires while paused; the next resume schedules
            // again.
            handler.removeCallbacks(showRunnable);
        }
        @Override
        public void onAdClosed() {
            skipNext = true;
        }

        private final class ShowAdRunnable implements Runnable {
            @Override
            public void run() {
                manager.loadAd();
            }
        }
    }
}
