/*
 * Makes the tutor appear by growing it: its scale is set to zero at once, then eased back to full
 * size over 1000 ms.
 */
package com.beltenia.steptutorlib.steps;

import android.view.View;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Quad;

import com.beltenia.steptutorlib.StepSequence;
import com.beltenia.steptutorlib.TweenRunner;
import com.beltenia.steptutorlib.TweenStep;

public final class FadeInStep extends TweenStep {

    public FadeInStep(StepSequence sequence) {
        super(sequence);
    }

    @Override
    public final TweenRunner createRunner() {
        // Type 8 is scale X and Y, so both axes start at 0 before the tutor is shown.
        Timeline fadeTween = Timeline.createSequence()
                .push(Tween.set(getTutor(), 8).target(0.0f, 0.0f));
        Tween scaleTween = Tween.to(getTutor(), 8, 1000.0f).target(1.0f, 1.0f);
        // Quad.OUT starts fast and slows down near full size.
        scaleTween.ease(Quad.OUT);
        Timeline fadeInTween = fadeTween.push(scaleTween);
        // Without BEGIN in these triggers the tutor would never be made visible, and without END
        // the step would never finish.
        fadeInTween.setCallbackTriggers(TweenCallback.BEGIN | TweenCallback.END);
        fadeInTween.setCallback(new TweenCallback() {
            @Override
            public final void onEvent(int type, BaseTween<?> source) {
                switch (type) {
                    case TweenCallback.BEGIN:
                        getTutor().setVisibility(View.VISIBLE);
                        break;

                    case TweenCallback.END:
                        // Only END finishes the step; BEGIN only makes the tutor visible.
                        finish(true);
                        break;
                }
            }
        });

        return new TweenRunner(fadeInTween, getSequence().handler);
    }
}
