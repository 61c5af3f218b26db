/*
 * Animates the tutor onto an anchor view. The anchor's position in the host view is read when the
 * step runs; the tutor then moves up and left of it and dips onto it several times. The step
 * succeeds when the whole timeline completes.
 */
package com.beltenia.steptutorlib.steps;

import android.view.View;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.beltenia.steptutorlib.StepSequence;
import com.beltenia.steptutorlib.Tutor;
import com.beltenia.steptutorlib.TweenRunner;
import com.beltenia.steptutorlib.TweenStep;
import com.beltenia.steptutorlib.util.ViewUtils;

public final class AnchorPulseStep extends TweenStep {

    // view the tutor points at
    private View anchorView;
    private int repeatCount;    // number of pulses
    private float upOffset;     // rotation above the anchor
    private float downOffset;   // rotation on the anchor

    /**
     * Total constructor
     * @param sequence step sequence
     * @param anchorView anchor view
     */
    public AnchorPulseStep(StepSequence sequence, View anchorView) {
        super(sequence);
        this.anchorView = anchorView;
        repeatCount = 4;
        upOffset = 30f;
        downOffset = 50f;
    }

    @Override
    public final TweenRunner createRunner() {
        Tutor tutor = getSequence().tutor;

        // For an anchor at (100, 200) in the host, the approach ends at (85, 160) with rotation
        // 30, and the dip ends at (100, 200) with rotation 50.
        final int[] anchorLocation = new int[2];
        ViewUtils.getLocationInAncestor(anchorLocation, anchorView, getSequence().hostView);
        final float x = anchorLocation[0];
        final float y = anchorLocation[1];

        Tween moveUp = Tween.to(tutor, 5, 700.0f).target(x - 15, y - 40, upOffset);
        Tween moveDown = Tween.to(tutor, 5, 240.0f).target(x, y, downOffset);

        // the move onto the anchor goes back and forth
        moveDown.repeatYoyo(repeatCount, 0.0f);

        // Four repeats after the first play give five 240 ms plays that alternate direction and
        // end on the anchor, so the timeline takes 700 + 1200 = 1900 ms.
        Timeline pulseTimeline = Timeline.createSequence().push(moveUp).push(moveDown);
        pulseTimeline.setCallback(new TweenCallback() {
            @Override
            public final void onEvent(int type, BaseTween<?> source) {
                finish(true);
            }
        });
        return new TweenRunner(pulseTimeline, getSequence().handler);
    }
}
