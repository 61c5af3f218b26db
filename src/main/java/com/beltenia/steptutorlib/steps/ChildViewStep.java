package com.beltenia.steptutorlib.steps;

import android.view.View;
import android.view.ViewGroup;

import com.beltenia.steptutorlib.StepSequence;

import java.lang.ref.WeakReference;

/**
 * Step which uses reference to a child view of ViewGroup
 */
public class ChildViewStep extends ViewStep {

    // id of the container to look up in the host view; 0 keeps the given view
    private int containerId;

    private int childIndex;

    /**
     * The given view must be a ViewGroup, since getTargetView casts it.
     */
    public ChildViewStep(StepSequence sequence, View view, int index) {
        super(sequence, view, CLICK);
        childIndex = index;
        if (index < 0) {
            throw new IllegalArgumentException("Wrong child number");
        }
    }

    @Override
    public final void onShow() {
        if (containerId != 0) {
            viewRef = new WeakReference<>(getSequence().hostView.findViewById(containerId));
        }
    }

    @Override
    protected final View getTargetView() {
        ViewGroup container = (ViewGroup) super.getTargetView();
        // Returns null for a missing container or an out-of-range index, which canStart treats as
        // not ready, so the step waits until the child exists.
        return container == null ? null : childIndex >= container.getChildCount() ? null : container.getChildAt(childIndex);
    }
}
