/*
 * Shows a full-screen prompt to update the app with Update and Cancel buttons wired by
 * ButterKnife. Update opens the store through an ACTION_VIEW intent, falling back from the market
 * URI to the web store URI, and Cancel logs an event; both close the dialog.
 */
package com.beltenia.photobender.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.beltenia.photobender.R;
import com.beltenia.photobender.application.AnalyticsSetup;
import com.beltenia.photobender.application.AppStats;
import com.crashlytics.android.Crashlytics;

/**
 * Explicitly invitation to update.
 */
public class UpdateInfoDialog extends DialogFragment {

    public UpdateInfoDialog() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar and a full-screen theme; onCreateView also stretches the window to fill the
        // screen.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Dialog_Fullscreen);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The dialog already exists here because DialogFragment creates it before inflating the
        // content view.
        final Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final View view = inflater.inflate(R.layout.kr_dialog_update_info, container, false);
        // Binding attaches the click handlers for onUpdate and onUpdateCancel.
        ButterKnife.bind(this, view);

        return view;
    }

    /**
     * Tries the market Uri first, then the web store Uri with the same intent. An update is logged
     * only after a launch does not throw. If both fail, the exception is reported and a toast is
     * shown. Every path ends with dismiss().
     */
    @OnClick(R.id.kr_update_button)
    public void onUpdate(View view) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(AnalyticsSetup.marketUri());

        boolean success = true;
        try {
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // URI, which moves control to the web-store attempt.
            this.startActivity(intent);
            AppStats.logUpdate();
        }
        catch (ActivityNotFoundException e) {
            success = false;
        }

        if (!success) {
            try {
                // The same intent is reused with only its data swapped.
                intent.setData(AnalyticsSetup.webStoreUri());
                this.startActivity(intent);
                AppStats.logUpdate();
            } catch (ActivityNotFoundException e) {
                // Only the second failure is reported; a failed first attempt alone stays silent.
                Crashlytics.logException(e);
                final String msg = "Please install Web browser or market place app";
                final int duration = Toast.LENGTH_LONG;
                Toast.makeText(getActivity(), msg, duration).show();
            }
        }

        this.dismiss();
    }

    @OnClick(R.id.kr_cancel_button)
    public void onUpdateCancel(View view) {
        AppStats.logEvent("update_cancel", null);
        this.dismiss();
    }
}
