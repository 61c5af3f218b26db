// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), not the real library:
// no registry here serves it. Only what the app calls; no ad is ever requested or shown.
package com.google.android.gms.ads;

public final class AdSize {

    /** Full width, height by screen size; the stand-in's banner placeholder is 320 x 50 dp at least. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
