/*
 * Slides the tutor's pointer to the fixed host point (150, 150) with rotation 20 over 600 ms,
 * using moveTween's position-plus-rotation type and cubic in-out easing. The step succeeds when
 * the slide completes.
 */
package com.beltenia.steptutorlib.steps;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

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
        offset = 20f;
    }

    @Override
    public final TweenRunner createRunner() {
        Tween slideTween = moveTween(getSequence().tutor, targetX, targetY, offset, 600L,
                new TweenCallback() {
            @Override
            public final void onEvent(int type, BaseTween<?> source) {
                // Other callback types are ignored, so only COMPLETE ends the step.
                if (type == TweenCallback.COMPLETE) {
                    finish(true);
                }
            }
        });
        return new TweenRunner(slideTween, getSequence().handler);
    }

    /**
     * Cancel execution of the step; the step finishes as failed
     */
    @Override
    public final void cancel() {
        // TweenStep.cancel removes the pending tick and pauses the tween before the step fails, so
        // the tutor stays where it stopped.
        super.cancel();
    }
}
