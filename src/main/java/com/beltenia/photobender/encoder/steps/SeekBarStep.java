/*
 * Waits until the seek bar is laid out, then sets a horizontal drag in host coordinates along the
 * bar's vertical centre.
 */
package com.beltenia.photobender.encoder.steps;

import android.widget.SeekBar;

import com.beltenia.steptutorlib.StepSequence;
import com.beltenia.steptutorlib.steps.TouchDragStep;
import com.beltenia.steptutorlib.util.ViewUtils;

/**
 * Drags a seek bar's thumb to three quarters of its track with touch events
 */
public final class SeekBarStep extends TouchDragStep {

    public SeekBarStep(StepSequence sequence, SeekBar seekBar) {
        super(sequence, seekBar);
    }

    /**
     * Ready once the seek bar is shown and laid out; the drag ends are then set in host
     * coordinates, from the thumb to three quarters of the track
     */
    @Override
    public final boolean canStart() {
        SeekBar seekBar = (SeekBar) viewRef.get();
        if (seekBar == null || !seekBar.isShown() || seekBar.getWidth() == 0) {
            return false;
        }
        int[] location = new int[2];
        ViewUtils.getLocationInAncestor(location, seekBar, getSequence().hostView);
        float left = location[0] + seekBar.getPaddingLeft();
        float track = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        // The thumb sits at progress / max along the padded track. Example: with a left edge of
        // 20, a 400 track, progress 25 and max 99, the drag runs from about 121 to 320.
        startX = left + track * seekBar.getProgress() / seekBar.getMax();
        endX = left + track * 0.75f;
        startY = location[1] + seekBar.getHeight() / 2f;
        endY = startY;
        return true;
    }

    @Override
    public final long getWaitTime() {
        return 500L;
    }
}
