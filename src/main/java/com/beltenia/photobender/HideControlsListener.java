/*
 * Animation listener for the slide-out of the video controls. It sets the play and replay buttons
 * to GONE only when the animation ends, so they stay visible while sliding out.
 */
package com.beltenia.photobender;

import android.view.View;
import android.view.animation.Animation;

final class HideControlsListener implements Animation.AnimationListener {
    final ImageViewerFragment fragment;

    HideControlsListener(ImageViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationStart(final Animation animation) {}

    @Override
    public final void onAnimationEnd(Animation animation) {
        fragment.setControlsVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(final Animation animation) {}

}
