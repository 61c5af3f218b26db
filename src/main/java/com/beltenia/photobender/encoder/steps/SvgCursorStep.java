/*
 * The drag ends are stored in a reference space and mapped onto the view only when the step is
 * ready to start. As a result, the same stroke lands on the same part of the picture whatever the
 * view's size turns out to be. Repeated strokes are marked with asFollowUp so that they drag for
 * longer.
 */
package com.beltenia.photobender.encoder.steps;

import android.content.Context;
import android.view.View;

import com.beltenia.steptutorlib.StepSequence;
import com.beltenia.steptutorlib.steps.TouchDragStep;
import com.beltenia.steptutorlib.util.ViewUtils;

/**
 * Drags the tutor across the surface view between two points given in a reference space that is
 * stretched over the view, sending the touch events that make the active tool bend the picture
 */
public final class SvgCursorStep extends TouchDragStep {

    // drag ends in the reference space
    private float x0, y0, x1, y1;
    /**
     * The view's width and height are divided by these values. Each axis scales on its own, so a
     * stroke stretches with the view's aspect ratio.
     */
    private float referenceWidth, referenceHeight;

    /**
     * Total constructor
     * @param context context (not used)
     * @param sequence step sequence
     * @param surfaceView the view that receives the touch events
     * @param x0 start x in the reference space
     * @param y0 start y in the reference space
     * @param x1 end x in the reference space
     * @param y1 end y in the reference space
     * @param referenceWidth width of the reference space
     * @param referenceHeight height of the reference space
     */
    public SvgCursorStep(Context context, StepSequence sequence, View surfaceView, float x0, float y0,
            float x1, float y1, float referenceWidth, float referenceHeight) {
        super(sequence, surfaceView);
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.referenceWidth = referenceWidth;
        this.referenceHeight = referenceHeight;
    }

    /**
     * A stroke that follows another on the same picture drags for the long duration
     * @return this step
     */
    public final SvgCursorStep asFollowUp() {
        // Returns this so the call can be chained onto the constructor.
        withLongDuration();
        return this;
    }

    /**
     * Ready once the view is shown and laid out; the drag ends are then set in host coordinates
     */
    @Override
    public final boolean canStart() {
        View view = viewRef.get();
        if (view == null || !view.isShown() || view.getWidth() == 0) {
            return false;
        }
        int[] location = new int[2];
        ViewUtils.getLocationInAncestor(location, view, getSequence().hostView);
        float scaleX = view.getWidth() / referenceWidth;
        float scaleY = view.getHeight() / referenceHeight;
        // Example: with a 100 by 100 reference space and a 400 by 800 view at host position 0,50,
        // a start of 10,20 becomes 40, 50 + 160 = 210.
        startX = location[0] + x0 * scaleX;
        startY = location[1] + y0 * scaleY;
        endX = location[0] + x1 * scaleX;
        endY = location[1] + y1 * scaleY;
        return true;
    }

    @Override
    public final long getWaitTime() {
        return 500L;
    }
}
