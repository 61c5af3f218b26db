/*
 * Animation listener for the slide-in of the video controls. It makes the play and replay buttons
 * VISIBLE as soon as the animation starts, so they are shown while sliding in.
 */
package com.beltenia.photobender;

import android.view.View;
import android.view.animation.Animation;

final class ShowControlsListener implements Animation.AnimationListener {
    final ImageViewerFragment fragment;

    ShowControlsListener(ImageViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationStart(final Animation animation) {
        fragment.setControlsVisibility(View.VISIBLE);
    }

    @Override
    public final void onAnimationEnd(Animation animation) {}

    @Override
    public final void onAnimationRepeat(Animation animation) {}
}
