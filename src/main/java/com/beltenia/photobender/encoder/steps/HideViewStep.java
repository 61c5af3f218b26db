/*
 * As a step of a StepSequence, makes a hidden view visible and reports success as soon as it runs.
 */
package com.beltenia.photobender.encoder.steps;

import android.view.View;

import com.beltenia.steptutorlib.Step;
import com.beltenia.steptutorlib.StepSequence;

import java.lang.ref.WeakReference;

/**
 * Step for a view kept hidden until the sequence runs, such as the tutorial's stop button: shows
 * it and finishes at once
 */
public final class HideViewStep extends Step {

    /**
     * Held weakly, so the step does not keep the view alive after its screen is gone.
     */
    private WeakReference<View> viewRef;

    public HideViewStep(StepSequence sequence, View view) {
        super(sequence);
        viewRef = new WeakReference<View>(view);
    }

    @Override
    public final void execute() {
        viewRef.get().setVisibility(View.VISIBLE);
        finish(true);
    }
}
