// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), not the real library:
// no registry here serves it. Only what the app calls; no ad is ever requested or shown.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }
}
