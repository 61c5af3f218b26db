package com.beltenia.steptutorlib.steps;

import android.view.View;

import aurelienribon.tweenengine.Timeline;

import com.beltenia.steptutorlib.StepSequence;
import com.beltenia.steptutorlib.TweenRunner;
import com.beltenia.steptutorlib.TweenStep;

public final class FadeInStep extends TweenStep {

    public FadeInStep(StepSequence sequence) {
        super(sequence);
    }

    @Override
    public final TweenRunner createRunner() {
        // The first tween targets scale 0, 0, and the second grows the tutor to 1, 1 over 1000 ms
        // on type 8 (scale X and Y).
        Timeline fadeTween = Timeline.j()
                .a(aurelienribon.tweenengine.c.a(getTutor()).a(0.0f, 0.0f));
        aurelienribon.tweenengine.c scaleTween = aurelienribon.tweenengine.c.a(getTutor(), 8, 1000.0f).a(1.0f, 1.0f);
        scaleTween.n = aurelienribon.tweenengine.a.b.b;
        aurelienribon.tweenengine.a_2 fadeInTween = fadeTween.a(scaleTween);
        fadeInTween.j = 5;
        fadeInTween.i = new aurelienribon.tweenengine.e() {
            @Override
            public final void a(int type) {
                switch (type) {
                    case 1:
                        // Visibility is restored here because FadeOutStep leaves the tutor GONE.
                        getTutor().setVisibility(View.VISIBLE);
                        break;

                    case 4:
                        // Only type 4 finishes the step; type 1 only makes the tutor visible.
                        finish(true);
                        break;
                }
            }
        };

        return new TweenRunner(fadeInTween, getSequence().handler);
    }
}
