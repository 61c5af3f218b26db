/*
 * A tap step whose target is the popup layout rather than the pane; when the step is shown, the
 * tap point moves to the taller free band outside the pane.
 */
package com.beltenia.photobender.encoder.steps;

import android.view.View;

import com.beltenia.steptutorlib.StepSequence;
import com.beltenia.steptutorlib.steps.ViewStep;
import com.beltenia.steptutorlib.util.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Closes the open pane as a tap outside it does: the tutor taps the popup pane beside the pane,
 * and the popup pane's touch-down dismisses its children
 */
public final class PopupPaneStep extends ViewStep {

    private WeakReference<View> paneRef;

    /**
     * Total constructor
     * @param sequence step sequence
     * @param popupPane the layout holding the pane, closing it on a touch outside it
     * @param toolConfigPane the open pane
     */
    public PopupPaneStep(StepSequence sequence, View popupPane, View toolConfigPane) {
        super(sequence, popupPane, TAP);
        paneRef = new WeakReference<View>(toolConfigPane);
    }

    /**
     * Aims at the middle of the larger free band above or below the pane
     */
    @Override
    public final void onShow() {
        View pane = paneRef.get();
        int[] location = new int[2];
        ViewUtils.getLocationInAncestor(location, pane, getTargetView());
        int above = location[1];
        // Example: in a layout 1000 high, a pane at y 600 that is 200 high leaves 600 above and
        // 200 below, so the tap aims at y 300. A pane at y 100 leaves 700 below instead, giving y
        // 300 + 350 = 650. The x is always the pane's centre.
        int below = getTargetView().getHeight() - location[1] - pane.getHeight();
        setOffset(location[0] + pane.getWidth() / 2,
                above >= below ? above / 2 : location[1] + pane.getHeight() + below / 2);
    }
}
