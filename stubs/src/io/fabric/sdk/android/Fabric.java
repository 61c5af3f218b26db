// Stand-in for Fabric (io.fabric.sdk.android:fabric), not the real library: no registry here serves
// it. Only what the app calls. The kits need no set-up: Crashlytics writes to the Android log.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static volatile Fabric singleton;

    private Fabric() {
    }

    /**
     * Ignores the context and kits here, while real Fabric initializes each kit.
     */
    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}
