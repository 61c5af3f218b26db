/*
 * Maps MediaPlayer error codes to a toast text for the video shown by ImageViewerFragment. The
 * message starts as the default text and may get a suffix from the what code. Any recognised extra
 * code then overrides it, since the extra switch runs second.
 */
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
        // Reset on every call, since the field keeps its value between errors. Example: what
        // MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO ends as the reading-failed text, not the
        // suffixed default.
        errorMessage = defaultMessage;
        switch (what) {
            case android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorMessage = defaultMessage + " [100]";
                break;

            case android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN:
                errorMessage = defaultMessage + " [101]";
                break;
        }

        switch (extra) {
            case android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errorMessage = defaultMessage + " [102]";
                break;

            case android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                errorMessage = "Video file unsupported";
                break;

            case android.media.MediaPlayer.MEDIA_ERROR_MALFORMED:
                errorMessage = "Video file malformed";
                break;

            case android.media.MediaPlayer.MEDIA_ERROR_IO:
                errorMessage = "Reading video file failed";
                break;
        }

        mp.release();
        Toast.makeText(fragment.getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        fragment.getActivity().finish();
        // True marks the error as handled, so the completion listener is not invoked as it would
        // be for false.
        return true;
    }
}
