/*
 * Restarts the video with looping on when the replay button is tapped, and plays the fragment's
 * repeat animation on the button.
 */
package com.beltenia.photobender;

import android.view.View;

final class ReplayClickListener implements View.OnClickListener {
    final ImageViewerFragment fragment;

    ReplayClickListener(ImageViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.videoView != null) {
            fragment.playVideo(true);
            v.startAnimation(fragment.repeatAnimation);
        }
    }
}
