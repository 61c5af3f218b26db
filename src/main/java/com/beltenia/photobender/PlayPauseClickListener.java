/*
 * Toggles video playback from the play button. It starts playback without looping when the video
 * is not playing, stops it otherwise, and does nothing for images.
 */
package com.beltenia.photobender;

import android.view.View;

final class PlayPauseClickListener implements View.OnClickListener {
    final ImageViewerFragment fragment;

    PlayPauseClickListener(ImageViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.videoView != null) {
            if (!fragment.videoView.isPlaying()) {
                fragment.playVideo(false);
            } else {
                fragment.stopPlayback();
            }
        }
    }
}
