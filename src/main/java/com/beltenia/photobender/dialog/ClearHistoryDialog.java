/*
 * Asks the user to confirm clearing the history with a message and two buttons. The positive
 * button hands the work to the hosting activity through ClearHistoryListener, so the activity that
 * shows this fragment must implement that interface; the dialog itself keeps no state and clears
 * nothing. The negative button only dismisses the fragment.
 */
package com.beltenia.photobender.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.beltenia.photobender.R;

/**
 * Confirmation dialog for clearing the history.
 */
public final class ClearHistoryDialog extends DialogFragment {

    /**
     * Must be implemented by whatever getActivity() returns in this dialog.
     */
    public static interface ClearHistoryListener {
        /**
         * Called on the host activity each time the positive button is tapped; the activity does
         * the actual clearing.
         */
        void onClearHistory();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setMessage(R.string.kr_dialog_clear_hist_clear_message)
            .setPositiveButton(R.string.kr_dialog_clear_history_clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The cast throws ClassCastException on confirm if getActivity() does not
                    // implement ClearHistoryListener.
                    final ClearHistoryListener listener = (ClearHistoryListener) getActivity();
                    listener.onClearHistory();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClearHistoryDialog.this.dismiss();
                }
            });
        return builder.create();
    }
}
