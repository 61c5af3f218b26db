package com.beltenia.photobender;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Creates interstitials and the ad requests the banner and the interstitials load.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static InterstitialAd createInterstitial(Activity activity, String adUnitId) {
        InterstitialAd interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(adUnitId);
        return interstitial;
    }

    public static void requestAd(InterstitialAd interstitial) {
        interstitial.loadAd(buildAdRequest());
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }
}
