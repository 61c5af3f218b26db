package com.beltenia.photobender;

import android.widget.Toast;

/**
 * Turns a player error into a toast, releases the player and finishes getActivity().
 */
final class VideoErrorListener implements android.media.MediaPlayer.OnErrorListener {
    String errorMessage;
    String defaultMessage;
    final ImageViewerFragment fragment;

    VideoErrorListener(ImageViewerFragment fragment) {
        this.fragment = fragment;
        defaultMessage = "Video playback not possible";
    }

    @Override
    public final boolean onError(android.media.MediaPlayer mp, int what, int extra) {
        errorMessage = defaultMessage;
        switch (what) {
            case 0x64:
                errorMessage = defaultMessage + " [100]";
                break;

            case 0x01:
                errorMessage = defaultMessage + " [101]";
                break;
        }

        // Checked after what, so a matching extra overrides the message chosen from what.
        switch (extra) {
            case -110:
                errorMessage = defaultMessage + " [102]";
                break;

            case -1010:
                errorMessage = "Video file unsupported";
                break;

            case -1007:
                errorMessage = "Video file malformed";
                break;

            case -1004:
                errorMessage = "Reading video file failed";
                break;
        }

        mp.release();
        Toast.makeText(fragment.getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        ImageViewerFragment.class.getSimpleName();
        fragment.getActivity().finish();
        // Returning true marks the error as handled, so the completion listener is not called for
        // it.
        return true;
    }
}
