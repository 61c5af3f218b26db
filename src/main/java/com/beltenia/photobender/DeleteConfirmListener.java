/*
 * Handles the positive button of the delete confirmation dialog built in ImageViewerFragment. It
 * deletes the image through the content resolver using the fragment's uri. After a successful
 * delete it asks the media scanner to rescan the file path and tells the hosting activity through
 * ViewerCallbacks.onImageDeleted().
 */
package com.beltenia.photobender;

import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.widget.Toast;

import java.io.File;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final ImageViewerFragment fragment;

    DeleteConfirmListener(ImageViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Existence is checked on filePath, not on the uri. A missing file only shows a toast, and
        // the activity is not notified.
        if (!(new File(fragment.filePath).exists())) {
            Toast.makeText(fragment.getActivity().getApplicationContext(), "File is already deleted", Toast.LENGTH_SHORT).show();
            return;
        }

        int count = fragment.getActivity().getContentResolver().delete(fragment.uri, null, null);
        // A zero row count means nothing was removed, so the rescan and the callback are both
        // skipped.
        if (count == 0) {
            Toast.makeText(fragment.getActivity().getApplicationContext(), R.string.kr_toast_file_delete_failed, Toast.LENGTH_SHORT).show();
        } else {
            // Both trailing nulls mean no MIME types and no completion callback are given to the
            // scan.
            MediaScannerConnection.scanFile(
                                               fragment.getActivity().getApplicationContext(),
                                               new String[] {
                                                   fragment.filePath
                                               },
                                               null,
                                               null
                                           );

            ((ImageViewerFragment.ViewerCallbacks) fragment.getActivity()).onImageDeleted();
            return;
        }
    }
}
