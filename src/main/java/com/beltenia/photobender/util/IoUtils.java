/*
 * Static helpers for closing streams, converting density-independent pixels, reading a file
 * extension and checking connectivity. Both network checks go through activeNetwork, which asks
 * the connectivity service for the active network. It yields null when either the service or a
 * network is missing, so both checks return false in that case instead of throwing. close and
 * closeQuietly differ only in whether a close failure is logged under the class's simple name.
 */
package com.beltenia.photobender.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {
    private static final String TAG = IoUtils.class.getSimpleName();

    /**
     * Closes c if it is not null; a failure is logged, not thrown.
     */
    public static void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            Log.w(TAG, "close failed", e);
        }
    }

    /**
     * Closes c if it is not null and ignores any failure.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Scales dp by the display density of the context's resources; at a density of 2.0, 16 dp
     * gives 32 px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The part of the file name after its last dot, or "" when the name has none.
     */
    public static String getFileExtension(String path) {
        // Only the text after the last slash is searched, so a dot in a directory name is never
        // taken: "a.b/c" gives the name "c" and the result "". "x/photo.tar.gz" gives "gz", and a
        // name ending in a dot gives "".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * True when the active network is connected or connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
