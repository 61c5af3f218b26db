// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), not the real library:
// no registry here serves it. Only what the app calls; no ad is ever requested or shown.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    /** Nothing to set up: the stand-in has no ads client. */
    public static void initialize(Context context, String applicationCode) {
    }
}
