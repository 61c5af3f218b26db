package com.beltenia.steptutorlib.steps;

import android.view.View;

import com.beltenia.steptutorlib.StepSequence;
import com.beltenia.steptutorlib.TweenRunner;
import com.beltenia.steptutorlib.TweenStep;

public final class FadeOutStep extends TweenStep {

    public FadeOutStep(StepSequence sequence) {
        super(sequence);
    }

    @Override
    public final TweenRunner createRunner() {
        // Type 8 scales both axes to 0 over 1000 ms, so the tutor shrinks rather than fading.
        aurelienribon.tweenengine.c fadeTween = aurelienribon.tweenengine.c.a(getTutor(), 8, 1000.0f).a(0.0f, 0.0f);
        fadeTween.n = aurelienribon.tweenengine.a.b.c;
        // Runs for every callback type the tween reports; finish() ignores calls after the first.
        fadeTween.i = new aurelienribon.tweenengine.e() {
            @Override
            public final void a(int type) {
                getTutor().setVisibility(View.GONE);
                finish(true);
            }
        };
        return new TweenRunner(fadeTween, getSequence().handler);
    }
}
