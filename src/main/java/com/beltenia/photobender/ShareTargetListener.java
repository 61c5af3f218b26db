/*
 * Attached to the ShareActionProvider that ImageViewerFragment creates below SDK 23. The provider
 * path thus reports to the activity just as the chooser path in onOptionsItemSelected does. The
 * listener always returns false.
 */
package com.beltenia.photobender;

import android.content.Intent;
import android.support.v7.widget.ShareActionProvider;

/**
 * Reports every chosen share target to getActivity(), which must implement ViewerCallbacks.
 */
final class ShareTargetListener implements ShareActionProvider.OnShareTargetSelectedListener {
    final ImageViewerFragment fragment;

    ShareTargetListener(ImageViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
        ((ImageViewerFragment.ViewerCallbacks) fragment.getActivity()).onShareRequested();
        return false;
    }
}
