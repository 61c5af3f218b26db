/*
 * Converts a view's window position into its offset inside an ancestor by subtracting the
 * ancestor's window location from the view's.
 */
package com.beltenia.steptutorlib.util;

import android.view.View;

/**
 * View helpers
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Location of a view's top-left corner in the coordinates of one of its ancestors; this is
     * where the tutor points at the view when the ancestor is the host view
     * @param out receives x and y
     * @param view the view
     * @param ancestor the ancestor
     */
    public static void getLocationInAncestor(int[] out, View view, View ancestor) {
        int[] ancestorLocation = new int[2];
        ancestor.getLocationInWindow(ancestorLocation);
        view.getLocationInWindow(out);
        // Both readings are in window coordinates, so their difference is relative to the
        // ancestor: a view at (120, 300) under an ancestor at (20, 100) gives (100, 200).
        out[0] -= ancestorLocation[0];
        out[1] -= ancestorLocation[1];
    }
}
