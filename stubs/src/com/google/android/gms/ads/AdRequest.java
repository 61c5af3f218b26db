// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), not the real library:
// no registry here serves it. Only what the app calls; no ad is ever requested or shown.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
