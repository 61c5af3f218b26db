/*
 * Tests that the interstitial ad logic follows the remote-config defaults shipped with the app.
 * One test backs out of the image viewer and expects one ad shown and the viewer finished once
 * pending work has run. The other sets the last ad time to now and checks the wait before the next
 * ad.
 */
package com.beltenia.photobender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.beltenia.photobender.application.AppStats;
import com.beltenia.photobender.application.DeviceConfig;
import com.beltenia.photobender.host.AppHost;
import com.beltenia.photobender.util.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shipped remote-config defaults (res/xml/remote_config_defaults.xml) as the ad decisions read them. */
@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {

    @After
    public void stop() {
        DeviceConfig.instance = null;
    }

    @Test
    public void backInTheViewerShowsAnInterstitialAndFinishes() throws Exception {
        // The extras point at a file that does not exist; the viewer is still expected to set up
        // and leave through the ad path.
        Intent intent = new Intent().putExtra("com.beltenia.image_file", "/none.png")
                .putExtra("com.beltenia.image_uri", "file:///none.png");
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        viewer.getSupportActionBar().show();
        viewer.onBackPressed();
        AppHost.idle();
        assertTrue(viewer.isFinishing());
        assertEquals(1, AppStats.getInstance().adShownCount);
    }

    @Test
    public void everyThirdInterstitialWaitsTheLongGap() {
        AppStats stats = AppStats.getInstance();
        stats.interstitialAdTime = TimeUtils.now();
        stats.adShownCount = 1;
        // With an ad just shown, a count of 1 gives a 60 s wait and a count of 2 gives 300 s; the
        // one-second tolerance covers time passing during the test.
        assertEquals(60000, InterstitialAdManager.getWaitTime(), 1000);
        stats.adShownCount = 2;
        assertEquals(300000, InterstitialAdManager.getWaitTime(), 1000);
    }
}
