/*
 * Runs the About screen. onCreate inflates and binds the views, then adds a toolbar with up
 * navigation and shows a fixed version string. It then chooses from remote config and AppStats
 * usage figures whether to show the thanks card and the update button. Click handlers share a
 * store link, open the store, record a rating press or open SupportActivity, and the up arrow
 * closes the screen.
 */
package com.beltenia.photobender;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.beltenia.photobender.application.AdConfig;
import com.beltenia.photobender.application.AppStats;
import com.beltenia.photobender.util.StoreLauncher;
import com.beltenia.photobender.util.TimeUtils;

public class AboutActivity extends AppCompatActivity {
    @BindView(R.id.kr_about_card_say_thanks)
    View cardSayThanks;
    @BindView(R.id.kr_support_update)
    Button btUpdate;
    @BindView(R.id.kr_toolbar)
    Toolbar toolbar;
    @BindView(R.id.kr_about_app_version)
    TextView txAppVersion;

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle bundle) {
        boolean showThanksCard = false;
        super.onCreate(bundle);
        setContentView(R.layout.kr_activity_about);
        // Binding must follow setContentView so the views exist, and must come before the toolbar
        // field is used on the next line.
        ButterKnife.bind(this);
        setSupportActionBar(this.toolbar);
        AppStats appStats;
        boolean maybeRemote;

        // The support action bar exists only after setSupportActionBar above, so this call must
        // follow it.
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.txAppVersion.setText("v1.4.5");
        View view = this.cardSayThanks;
        AppStats instance = AppStats.getInstance();
        AdConfig adConfig = AdConfig.getInstance();
        // maybeRemote records the remote switch "about_say_thanks_bt". Both branches take the same
        // AppStats instance.
        if (adConfig.remoteConfig.getBoolean("about_say_thanks_bt", "configns:firebase")) {
            appStats = instance;
            maybeRemote = true;
        } else {
            appStats = instance;
            maybeRemote = false;
        }
        // The thanks card needs the remote switch and enough usage history
        if (maybeRemote && appStats.imagesSaved >= 3 && TimeUtils.now() - appStats.appFirstRunTime > AdConfig.longGapMillis && appStats.timeSinceCrash() > AdConfig.minAgeMillis) {
            // The thresholds are inclusive only for images: 3 saved images pass, 2 do not. Both
            // time gaps must strictly exceed their limits.
            showThanksCard = true;
        }
        // The card stays hidden unless every condition above holds.
        view.setVisibility(!showThanksCard ? View.GONE : View.VISIBLE);
        Button button = this.btUpdate;
        int appVersionCode = BuildConfig.VERSION_CODE;
        // The remote version is read as a long and held in a double, then truncated to int for the
        // comparison below.
        double availableVersion = adConfig.remoteConfig
                .getLong("available_google_play_prod_version", "configns:firebase");
        boolean isNewVersion;
        // Example: with VERSION_CODE 40 and a remote value of 41 the update button shows. A remote
        // value of 40 or lower hides it.
        if (appVersionCode < (int) availableVersion) {
            isNewVersion = true;
        } else {
            boolean isBeta = "1.4.5".contains("beta");
            if (isBeta) {
                availableVersion = adConfig.remoteConfig
                        .getLong("available_google_play_beta_version", "configns:firebase");
            }
            isNewVersion = false;
        }
        button.setVisibility(isNewVersion ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @OnClick(R.id.kr_about_share_app)
    public void onShareApp() {
        // A plain-text send intent. The subject and text extras carry the message and the store
        // link.
        Intent intent = new Intent("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.SUBJECT", "Check out Photo Bender");
        intent.putExtra("android.intent.extra.TEXT", "https://play.google.com/store/apps/details?id=com.example.photobender");
        intent.setType("text/plain");
        // The event is logged before startActivity, so it is recorded even when no app handles the
        // share and the toast appears.
        try {
            AppStats.getInstance();
            AppStats.logEvent("about_share_app", null);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No appropriate app found to share the link", Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(R.id.kr_support_update)
    public void onUpdate() {
        // launchStore's result gates the logging, so a failed launch records no event.
        if (StoreLauncher.launchStore(this)) {
            AppStats.getInstance();
            AppStats.logEvent("about_update", null);
        }
    }

    @OnClick(R.id.kr_about_say_thanks)
    public void onSayThanks() {
        if (StoreLauncher.launchStore(this)) {
            AppStats instance = AppStats.getInstance();
            AppStats.logEvent("about_say_thanks", null);
            // The rating flag is set on the shared AppStats instance only after a successful store
            // launch, and the stats are then marked dirty.
            instance.ratePressed = true;
            AppStats.markStatsDirty();
        }
    }

    @OnClick(R.id.kr_about_support)
    public void onSupport() {
        startActivity(new Intent(this, SupportActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // android.R.id.home is the up arrow enabled in onCreate. Any other item returns false,
            // so other handlers can still take it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }
}
