/*
 * Shows a three-entry help menu built on SingleChooserDialog: a basic tutorial, a description of
 * the buttons, and an external example video. The tapped row index reaches onChoiceSelected, where
 * each case dismisses this menu, logs an analytics event and acts on the host, which must be a
 * PhotoBenderActivity. The tutorial entry either starts at once or first shows
 * StartTutorialDialog, and both routes end in the shared static startTutorial.
 */
package com.beltenia.photobender.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.beltenia.photobender.PhotoBenderActivity;
import com.beltenia.photobender.R;
import com.beltenia.photobender.application.AppStats;
import com.beltenia.photobender.tool.MoveTool;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class HelpDialog extends SingleChooserDialog {

    public HelpDialog() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order of this list fixes the indexes handled in onChoiceSelected: 0 is the tutorial,
        // 1 the button description, 2 the video. Entries given one icon get no right icon, while
        // the video entry uses the text-only constructor, which adds the movie and external-link
        // icons.
        final List<SingleChoice> choices = Arrays.asList(
            new SingleChoice(getString(R.string.kr_dlg_help_basic_tutorial), R.drawable.kr_help),
            new SingleChoice(getString(R.string.kr_dlg_help_buttons_description), R.drawable.kr_help_description),
            new SingleChoice(getString(R.string.kr_dlg_help_examples_on_youtube)));
        if (choices == null || choices.isEmpty()) {
            throw new IllegalArgumentException();
        }
        this.choices = choices;
    }

    @Override
    protected final AlertDialog.Builder createBuilder(final Context context) {
        // Only cancelability is set here; the base class adds the rows and the click handler.
        return new AlertDialog.Builder(context).setCancelable(true);
    }

    @Override
    public final void onChoiceSelected(final int choice) {
        final Map<String, String> params;
        final PhotoBenderActivity activity;
        switch (choice) {
            case 0: {
                dismiss();
                params = null;
                AppStats.logEvent("Help_tut_basic", params);

                activity = (PhotoBenderActivity) getActivity();
                boolean noActiveTool = activity.hasNoActiveTool();
                // Asks for confirmation when a tool is active or the animation is playing.
                // Otherwise the tutorial starts right away.
                boolean showChoiceDialog = !noActiveTool || activity.gridEditor.getPlayer().isRunning();
                if (showChoiceDialog) {
                    final DialogFragment confirmDlg = new StartTutorialDialog();
                    confirmDlg.show(activity.getSupportFragmentManager(), "confirm_dlg");
                } else {
                    startTutorial(activity);
                }
                break;
            }
            case 1: {
                dismiss();
                params = null;
                AppStats.logEvent("Help_desc", params);
                activity = (PhotoBenderActivity) getActivity();
                activity.showButtonsDescription();
                break;
            }
            case 2: {
                dismiss();
                params = null;
                AppStats.logEvent("Help_youtube", params);
                // The video opens through an ACTION_VIEW intent started from the host activity,
                // which leaves the app.
                final Uri uri = Uri.parse("http://www.youtube.com/watch?v=m9_6wJwbsCE");
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);
                break;
            }
        }
    }

    /**
     * Shared by the direct path in onChoiceSelected and by the confirmation dialog: it first
     * deactivates the current tool, then resets the grid editor's MoveTool, then shows the
     * tutorial.
     */
    public static void startTutorial(PhotoBenderActivity activity) {
        activity.deactivateTool();
        activity.gridEditor.findTool(MoveTool.class).reset();
        activity.showTutorial(false);
    }

    /**
     * Confirmation shown when a tool is active or the player is running; the positive button calls
     * startTutorial, and cancel only dismisses, leaving the tool and playback as they are.
     */
    public final static class StartTutorialDialog extends DialogFragment {
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(true);
            builder
                    .setMessage(activity.getString(R.string.kr_dlg_help_start_tut_confirm))
                    .setPositiveButton(activity.getString(R.string.kr_start_tutorial), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This requires getActivity() to be a PhotoBenderActivity.
                            startTutorial((PhotoBenderActivity) getActivity());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StartTutorialDialog.this.dismiss();
                        }
                    });
            return builder.create();
        }
    }
}
