/*
 * Shows rendering progress as a non-cancelable alert holding a bar, a percentage on the left and a
 * frame counter on the right. Callers set the range with setMax and advance with setProgress at
 * any time; both remember their value and touch the views only once ButterKnife has bound them,
 * and onResume replays the stored values. While the fragment is started the host window is kept
 * awake, and every dismissal is reported to the optional DismissListener.
 */
package com.beltenia.photobender.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beltenia.photobender.R;

/**
 * Dialog for displaying rendering progress.
 */
public class ProgressDialog extends DialogFragment {

    public interface DismissListener {
        void onDismissed();
    }

    @BindView(R.id.kr_progress_dlg_progress)
    protected ProgressBar progressBar;
    @BindView(R.id.kr_progress_dlg_text_left)
    protected TextView leftText;
    @BindView(R.id.kr_progress_dlg_text_right)
    protected TextView rightText;

    /**
     * Format template read in onCreate; setProgress fills it with the current progress and max.
     */
    private String frameTitle;

    /**
     * Kept here so values set before the views are bound are not lost; onResume() re-applies them.
     */
    private int max;
    private int progress;

    protected DismissListener dismissListener;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_BaseDialog);
        this.frameTitle = getActivity().getString(R.string.kr_dlg_render_dialog_frame);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.kr_dialog_progress, null);
        // Binding here assigns progressBar and the two labels, which is what lets setMax and
        // setProgress start updating views.
        ButterKnife.bind(this, view);

        // Back presses and outside touches no longer close it; only the Cancel button dismisses
        // the dialog.
        setCancelable(false);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle(R.string.kr_dlg_rendering)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProgressDialog.this.dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Max is applied first so the bar has its range before it receives the progress value.
        this.setMax(this.max);
        this.setProgress(this.progress);
    }

    @Override
    public final void onStart() {
        super.onStart();

        final Window window = getActivity().getWindow();
        // Keep the screen on while the dialog is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onStop() {
        super.onStop();

        final Window window = getActivity().getWindow();
        // Let the screen turn off again.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(android.content.DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    public final void setProgress(int progress) {
        this.progress = progress;
        if (progressBar != null) {
            progressBar.setProgress(progress);
            // Computed in double before truncating: progress 30 of max 120 shows "25%", and 119 of
            // 120 shows "99%" rather than rounding up.
            final int percents = (int) (100.0d * progress / max);
            final String leftStr = Integer.toString(percents) + '%';
            leftText.setText(leftStr);
            final String rightStr = String.format(this.frameTitle, progress, max);
            rightText.setText(rightStr);
        }
    }

    public final void setMax(int max) {
        this.max = max;
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    /**
     * Only one listener is kept; a later call replaces it, and null stops notifications.
     */
    public final void setOnDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

}
