package com.beltenia.steptutorlib;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Condition which checks whether a view is visible or not
 */
public final class VisibilityCondition implements Condition {

    private boolean expectVisible;
    /**
     * Held weakly so the condition does not keep the view alive.
     */
    private WeakReference<View> viewRef;

    public VisibilityCondition(View view, boolean expectVisible) {
        viewRef = new WeakReference<View>(view);
        this.expectVisible = expectVisible;
    }

    @Override
    public final boolean check() {
        // With expectVisible false, both INVISIBLE and GONE count as met. A collected view meets
        // neither.
        View view = viewRef.get();
        return view != null && (expectVisible ? view.getVisibility() == View.VISIBLE
                : view.getVisibility() != View.VISIBLE);
    }
}
