package com.beltenia.photobender.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.beltenia.photobender.R;

/**
 * Confirmation dialog for clearing the history.
 */
public final class ClearHistoryDialog extends DialogFragment {

    /**
     * Must be implemented by whatever h() returns in this dialog.
     */
    public static interface ClearHistoryListener {
        void onClearHistory();
    }

    @Override
    public final Dialog b() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(h());
        builder
            .b(R.string.kr_dialog_clear_hist_clear_message)
            .a(R.string.kr_dialog_clear_history_clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The cast throws ClassCastException on confirm if h() does not implement
                    // ClearHistoryListener.
                    final ClearHistoryListener listener = (ClearHistoryListener) h();
                    listener.onClearHistory();
                }
            })
            .a(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClearHistoryDialog.this.a(false);
                }
            });
        return builder.b();
    }
}
