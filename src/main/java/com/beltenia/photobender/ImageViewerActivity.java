/*
 * Shows one image in a full-screen viewer and reports back to the caller what happened to it. The
 * image file and URI come in through the intent, or from the saved state after recreation, and are
 * handed to an ImageViewerFragment that the activity hosts. One result intent is set at creation
 * and reused, carrying the incoming "view_type" plus a "shared" flag. A share or a delete reported
 * by the fragment updates that intent and logs analytics. The exits (back, the home arrow, delete)
 * can route through an interstitial ad, whose timing strategy is picked from remote ad
 * configuration.
 */
package com.beltenia.photobender;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beltenia.photobender.application.AdConfig;
import com.beltenia.photobender.application.AppStats;
import com.beltenia.photobender.util.IoUtils;

import java.util.HashMap;
import java.util.Map;

public class ImageViewerActivity extends AppCompatActivity
        implements ImageViewerFragment.ViewerCallbacks {

    /**
     * Assigned by ButterKnife.bind in onCreate through the binding class, so it must not be
     * private.
     */
    @BindView(R.id.kr_toolbar)
    protected Toolbar toolbar;

    private ActionBar actionBar;

    private String imageFile;
    /**
     * True only on a fresh creation; onStart logs the view event once and clears it, and a
     * recreated activity never sets it, so rotation does not log a second view.
     */
    private boolean firstStart;
    private Uri imageUri;
    /**
     * Copied from the incoming intent (default 2) and sent back unchanged in the result intent.
     */
    private int viewType;
    /**
     * One shared intent: onShareRequested adds extras to it, and every setResult call reuses it,
     * so later results keep earlier extras.
     */
    private Intent resultIntent;

    private ImageViewerFragment viewerFragment;
    private InterstitialAdManager interstitialAds;

    /**
     * Passed as both arguments to showAd, so the activity finishes whichever of the two callbacks
     * the ad manager runs.
     */
    private Runnable finishAction = new Runnable() {
        @Override
        public final void run() {
            finish();
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kr_activity_image_viewer);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        actionBar = getDelegate().getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // The viewer starts with the bar hidden; onBackPressed and onWindowFocusChanged bring it
        // back.
        actionBar.hide();

        // Only a fresh start creates and adds the fragment; on recreation the fragment manager
        // restores it and it is found again by the same tag, so adding it here would leave two
        // copies.
        if (savedInstanceState == null) {
            firstStart = true;

            imageFile = getIntent().getStringExtra("com.beltenia.image_file");
            // The caller must supply "com.beltenia.image_uri", because Uri.parse needs a non-null
            // string.
            imageUri = Uri.parse(getIntent().getStringExtra("com.beltenia.image_uri"));
            viewType = getIntent().getIntExtra("view_type", 2);
            viewerFragment = ImageViewerFragment.newInstance(imageFile, imageUri);

            FragmentTransaction fragmentsTransaction = getSupportFragmentManager().beginTransaction();

            fragmentsTransaction.add(R.id.kr_image_viewer_activity, viewerFragment, "ImageViewer_TAG");
            fragmentsTransaction.commit();
        } else {
            viewerFragment = (ImageViewerFragment) getSupportFragmentManager().findFragmentByTag("ImageViewer_TAG");

            imageFile = savedInstanceState.getString("com.beltenia.image_file");
            // Reads the string written by onSaveInstanceState.
            imageUri = Uri.parse(savedInstanceState.getString("com.beltenia.image_uri"));
            viewType = savedInstanceState.getInt("view_type", 2);
        }

        // RESULT_OK with view_type is set before any user action, so a plain back still returns
        // view_type to the caller.
        resultIntent = new Intent();
        resultIntent.putExtra("view_type", viewType);
        setResult(RESULT_OK, resultIntent);


        interstitialAds = new InterstitialAdManager(this, "ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN");
        // Strategy 1 delays the ad by the configured delay; any other value, including 0, uses the
        // immediate strategy. The strategy must be set before start().
        switch (AdConfig.getInstance().loadStrategy()) {
            case 1:
                long delay = AdConfig.getInstance().loadStrategyDelay();
                interstitialAds.setStrategy(new InterstitialAdManager.DelayedAdStrategy(interstitialAds, delay));
                break;

            default:
                interstitialAds.setStrategy(new InterstitialAdManager.ImmediateAdStrategy(interstitialAds));
                break;
        }
        interstitialAds.start();
    }




    @Override
    protected void onStart() {
        super.onStart();

        // The analytics session opened here is closed in onStop, and the ad manager resumed here
        // is paused there.
        AppStats.startFlurrySession(this);
        if (firstStart) {
            AppStats.logEvent("View_img", null);
            firstStart = false;
        }

        interstitialAds.resume();
    }




    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("com.beltenia.image_file", imageFile);
        // imageUri is always non-null by now, because onCreate parsed it.
        outState.putString("com.beltenia.image_uri", imageUri.toString());
        outState.putInt("view_type", viewType);
    }




    @Override
    public void onBackPressed() {
        // While actionBar.isShowing() is false, back does not leave. It calls actionBar.show()
        // and, when a video is shown, brings its controls back.
        if (!actionBar.isShowing()) {
            actionBar.show();

            if (viewerFragment.videoView != null)
                viewerFragment.showControls(true);
        } else {
            // Reached only while the bar is showing. Leaving goes through an ad only when the
            // manager allows one now and the remote flag is on; otherwise default back handling
            // finishes the activity.
            AppStats.logEvent("View_img_backbt", null);
            if (InterstitialAdManager.canShowNow()
                    && AdConfig.getInstance().remoteConfig.getBoolean("interstitial_on_backpress", "configns:firebase"))
                interstitialAds.showAd(finishAction, finishAction);
            else
                super.onBackPressed();
        }
    }




    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Regaining focus shows the action bar again, even if it was hidden.
        if (hasFocus)
            getDelegate().getSupportActionBar().show();
    }




    @Override
    protected void onPause() {
        super.onPause();
        // Stats are written on every pause, not only when the viewer closes.
        AppStats.save(this);
    }




    @Override
    protected void onStop() {
        AppStats.endFlurrySession(this);
        interstitialAds.pause();
        super.onStop();
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_OK, resultIntent);
                AppStats.logEvent("View_img_backarr", null);

                // Unlike back, the home arrow checks only canShowNow and ignores the remote
                // back-press flag.
                if (InterstitialAdManager.canShowNow())
                    interstitialAds.showAd(finishAction, finishAction);
                else
                    finish();
                return true;
        }

        // Other menu items are left to other handlers.
        return false;
    }




    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onShareRequested() {
        resultIntent.putExtra("shared", true);
        setResult(RESULT_OK, resultIntent);

        String fileFormat = IoUtils.getFileExtension(imageFile);
        // An empty extension from the helper is logged as "unknown" in the "format" parameter.
        fileFormat = fileFormat.length() == 0 ? "unknown" : fileFormat;

        Map<String, String> params = new HashMap<String, String>();
        params.put("format", fileFormat);
        AppStats.logEvent("Share_image", params);
    }

    @Override
    public final void onImageDeleted() {
        // Result code 2 instead of RESULT_OK tells the caller the image was deleted; the intent
        // still carries view_type and any "shared" flag.
        setResult(2, resultIntent);
        // getInstanceOrNull must return an instance here, or the increment throws; the counter
        // change is followed by markStatsDirty.
        AppStats.getInstanceOrNull().imagesDeleted++;
        AppStats.markStatsDirty();
        AppStats.logEvent("Delete_image", null);

        if (InterstitialAdManager.canShowNow())
            interstitialAds.showAd(finishAction, finishAction);
        else
            finish();
    }
}
