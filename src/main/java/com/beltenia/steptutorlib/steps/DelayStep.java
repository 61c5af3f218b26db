/*
 * Finishes successfully after the given number of milliseconds by posting to the sequence's
 * Handler; after a cancel, the posted finish is ignored because the step has already ended.
 */
package com.beltenia.steptutorlib.steps;

import com.beltenia.steptutorlib.Step;
import com.beltenia.steptutorlib.StepSequence;

/**
 * Just waits for certain period of time
 */
public final class DelayStep extends Step {

    private long delay;

    public DelayStep(StepSequence sequence, long delay) {
        super(sequence);
        this.delay = delay;
    }

    @Override
    public final void execute() {
        getSequence().handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                DelayStep.this.finish(true);
            }
        }, delay);
    }
}
