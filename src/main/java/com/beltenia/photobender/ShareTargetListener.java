package com.beltenia.photobender;

import android.support.v7.widget.ShareActionProvider;

/**
 * Reports every chosen share target to h(), which must implement ViewerCallbacks.
 */
final class ShareTargetListener implements ShareActionProvider.a {
    final ImageViewerFragment fragment;

    ShareTargetListener(ImageViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean a() {
        ((ImageViewerFragment.ViewerCallbacks) fragment.h()).onShareRequested();
        return false;
    }
}
