/*
 * Shows a rating prompt with three buttons, each recording the user's answer in the shared
 * AppStats object, logging a "Rate" event and marking the stats dirty before dismissing. Every
 * time the dialog resumes it stamps the current time and resets the saved-images counter.
 * Cancelling by back press or outside touch logs a separate "cancel" event.
 */
package com.beltenia.photobender.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.beltenia.photobender.R;
import com.beltenia.photobender.application.AppStats;
import com.beltenia.photobender.util.StoreLauncher;
import com.beltenia.photobender.util.TimeUtils;

public class RateDialog extends DialogFragment {

    private Button rateNowButton;
    private Button laterButton;
    private Button noThanksButton;

    public RateDialog() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Dialog);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    	// The buttons are looked up by id and wired right after inflation, so each run of
    	// onCreateView rebuilds and rewires them.
    	final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.kr_dialog_rate, container, false);
        this.rateNowButton = (Button) root.findViewById(R.id.kr_rate_dlg_bt_rate_now);
        this.laterButton = (Button) root.findViewById(R.id.kr_rate_dlg_bt_later);
        this.noThanksButton = (Button) root.findViewById(R.id.kr_rate_dlg_bt_no_thanks);

        this.rateNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer is recorded only when the store was launched; the dialog closes
                // either way.
                if (StoreLauncher.launchStore(getActivity())) {
                    final AppStats stats = AppStats.getInstanceOrNull();
                    stats.rateNowPressed = true;
                    AppStats.logEvent("Rate", AppStats.selectParams("now"));
                    AppStats.markStatsDirty();
                }
                RateDialog.this.dismiss();
            }
        });

        this.laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later and No thanks set their flags unconditionally, unlike Rate now.
                final AppStats stats = AppStats.getInstance();
                stats.rateLater = true;
                AppStats.logEvent("Rate", AppStats.selectParams("later"));
                AppStats.markStatsDirty();
                RateDialog.this.dismiss();
            }
        });

        this.noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AppStats stats = AppStats.getInstance();
                stats.rateNoThanks = true;
                AppStats.logEvent("Rate", AppStats.selectParams("thanks"));
                AppStats.markStatsDirty();
                RateDialog.this.dismiss();
            }
        });

        return root;
    }

    @Override
    public final void onResume() {
        super.onResume();
        final AppStats stats = AppStats.getInstanceOrNull();
        // Runs on every resume, not just the first showing, so returning to the dialog restarts
        // the time stamp and sets the images-saved count back to 0.
        stats.rateDialogTime = TimeUtils.now();
        stats.rateDialogImagesSaved = 0;
        AppStats.markStatsDirty();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Button taps close with dismiss(), which does not call onCancel, so this event comes only
        // from a back press or outside touch.
        super.onCancel(dialog);
        AppStats.logEvent("Rate", AppStats.selectParams("cancel"));
    }

}
