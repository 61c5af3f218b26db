package com.beltenia.steptutorlib.steps;

import com.beltenia.steptutorlib.StepSequence;
import com.beltenia.steptutorlib.TweenRunner;
import com.beltenia.steptutorlib.TweenStep;

public final class PointerSlideStep extends TweenStep {

    private float offset;
    private int targetX, targetY;

    public PointerSlideStep(StepSequence sequence) {
        super(sequence);
        targetX = 150;
        targetY = 150;
        // Passed to moveTween as the rotation angle, not as a distance.
        offset = 20f;
    }

    @Override
    public final TweenRunner createRunner() {
        // Moves the pointer tip to the fixed point (150, 150) over 600 ms.
        aurelienribon.tweenengine.c moveIsOverTween = moveTween(getSequence().tutor, targetX, targetY, offset, 600L,
                new aurelienribon.tweenengine.e() {
            @Override
            public final void a(int type) {
                // Other callback types are ignored, so only type 8 ends the step.
                if (type == 8) {
                    finish(true);
                }
            }
        });
        return new TweenRunner(moveIsOverTween, getSequence().handler);
    }

    /**
     * Cancel execution of the step; the step finishes as failed
     */
    @Override
    public final void cancel() {
        super.cancel();
    }
}
