/*
 * Shrinks the tutor to zero scale over 1000 ms, then hides it with GONE and finishes successfully.
 * The callback keeps the tween engine's default trigger, so it runs once, when the tween
 * completes.
 */
package com.beltenia.steptutorlib.steps;

import android.view.View;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Quad;

import com.beltenia.steptutorlib.StepSequence;
import com.beltenia.steptutorlib.TweenRunner;
import com.beltenia.steptutorlib.TweenStep;

public final class FadeOutStep extends TweenStep {

    public FadeOutStep(StepSequence sequence) {
        super(sequence);
    }

    @Override
    public final TweenRunner createRunner() {
        Tween fadeTween = Tween.to(getTutor(), 8, 1000.0f).target(0.0f, 0.0f);
        fadeTween.ease(Quad.INOUT);
        fadeTween.setCallback(new TweenCallback() {
            @Override
            public final void onEvent(int type, BaseTween<?> source) {
                // GONE also makes a VisibilityCondition with expectVisible false count as met.
                getTutor().setVisibility(View.GONE);
                finish(true);
            }
        });
        return new TweenRunner(fadeTween, getSequence().handler);
    }
}
