// Stand-in for Firebase Core's FirebaseApp (com.google.firebase:firebase-common), not the real
// library: no registry here serves it. Only what the app and the Remote Config stand-in call.
package com.google.firebase;

import android.content.Context;

/** Holds the application context that the Firebase stand-ins read their resources through. */
public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // Each call replaces the instance, whereas the real initializeApp(Context) returns the
        // existing default app.
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process."
                    + " Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
