// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), not the real library:
// no registry here serves it. Only what the app calls. No config server is reachable: values come
// from the defaults resource alone, and a fetch completes at once, successfully, with nothing fetched.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";

    private static FirebaseRemoteConfig instance;

    /** Default values by namespace, then by key. */
    private final Map<String, Map<String, String>> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            // The real getInstance throws until FirebaseApp.initializeApp has run, but this one
            // always succeeds; only setDefaults reads FirebaseApp, and its failure is caught and
            // logged, leaving that namespace empty.
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Reads an XML defaults resource (defaultsMap / entry / key, value) through the context given to
     * FirebaseApp.initializeApp, replacing the defaults of the namespace.
     */
    public void setDefaults(int resourceId, String namespace) {
        Map<String, String> values = new HashMap<>();
        try {
            XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId);
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null) {
                            values.put(key, value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
            parser.close();
        } catch (Exception e) {
            Log.e(TAG, "Could not read the defaults resource.", e);
        }
        synchronized (defaults) {
            defaults.put(namespace, values);
        }
    }

    private String getValue(String key, String namespace) {
        synchronized (defaults) {
            Map<String, String> values = defaults.get(namespace);
            return values == null ? null : values.get(key);
        }
    }

    /** Returns 0 for a missing or unparsable value. */
    public long getLong(String key, String namespace) {
        String value = getValue(key, namespace);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                Log.w(TAG, "Value of " + key + " is not a long: " + value);
            }
        }
        return 0L;
    }

    /** Returns false for a missing value; 1, true, t, yes, y and on (any case) are true. */
    public boolean getBoolean(String key, String namespace) {
        String value = getValue(key, namespace);
        return value != null && value.trim().matches("(?i)1|true|t|yes|y|on");
    }

    /** Nothing is ever fetched, so there is nothing to activate. */
    public boolean activateFetched() {
        return false;
    }

    /** No server is reachable: the returned task has completed successfully, fetching nothing. */
    public Task<Void> fetch() {
        return new CompletedTask();
    }

    /** A task that has succeeded with no result; listeners run at once on the calling thread. */
    private static final class CompletedTask extends Task<Void> {

        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public Task<Void> addOnCompleteListener(OnCompleteListener<Void> listener) {
            listener.onComplete(this);
            return this;
        }

        @Override
        public Task<Void> addOnSuccessListener(OnSuccessListener<? super Void> listener) {
            listener.onSuccess(null);
            return this;
        }
    }
}
