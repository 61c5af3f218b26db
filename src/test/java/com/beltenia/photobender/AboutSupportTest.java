/*
 * Robolectric tests for the about screen, the support screen, the rate dialog and the update
 * notice, run through real activity lifecycles. Shared helpers build activities, click views and
 * read the next started intent as either a component short name or an action plus data. remote()
 * writes remote-config values straight into the FirebaseRemoteConfig defaults map, so a screen
 * built afterwards reads them without a fetch. DeviceConfig.instance is cleared after each test so
 * the next one starts without it, and AppStats fields are set directly to create the conditions
 * each screen checks.
 */
package com.beltenia.photobender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.beltenia.photobender.application.AppStats;
import com.beltenia.photobender.application.DeviceConfig;
import com.beltenia.photobender.dialog.RateDialog;
import com.beltenia.photobender.host.AppHost;
import com.beltenia.photobender.util.TimeUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AboutSupportTest {
    private static final String MARKET = "market://details?id=com.beltenia.photobender";

    @After
    public void stop() {
        DeviceConfig.instance = null;
    }

    /** Sets a remote value, as a fetch would. */
    @SuppressWarnings("unchecked")
    static void remote(String key, String value) throws Exception {
        // Reflection reaches the private defaults field; the map for the "configns:firebase"
        // namespace must already exist, or get() returns null and the put throws.
        Field defaults = FirebaseRemoteConfig.class.getDeclaredField("defaults");
        defaults.setAccessible(true);
        ((Map<String, Map<String, String>>) defaults.get(FirebaseRemoteConfig.getInstance()))
                .get("configns:firebase").put(key, value);
    }

    static PhotoBenderActivity main() throws Exception {
        PhotoBenderActivity main = Robolectric.buildActivity(PhotoBenderActivity.class).setup().get();
        // The activity is set up through resume and AppHost.idle() runs before it is returned, so
        // callers see the state after that pending work.
        AppHost.idle();
        return main;
    }

    static AboutActivity about() {
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    /** Clicks a view and lets ButterKnife's click debouncing reset. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String started(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // An explicit intent is named by its component's short class name, such as
        // ".AboutActivity"; any other intent is shown as its action, a space and its data, which
        // prints "null" when there is no data. The intent must not be null, so the action under
        // test must have started an activity.
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void mainScreenOpensAboutWhoseButtonsAct() throws Exception {
        PhotoBenderActivity main = main();
        click(main.findViewById(R.id.kr_btAbout));
        assertEquals(".AboutActivity", started(main));
        // The menu item must open the same screen as the button; the first started intent was
        // already taken off by the previous check, so this reads the menu's own intent.
        shadowOf(main).clickMenuItem(R.id.kr_action_about);
        assertEquals(".AboutActivity", started(main));
        click(main.btSayThanks);
        assertEquals(Intent.ACTION_VIEW + " " + MARKET, started(main));
        // One press both records ratePressed and hides the thanks button on the main screen.
        assertTrue(AppStats.getInstance().ratePressed);
        assertEquals(View.GONE, main.btSayThanks.getVisibility());

        AboutActivity about = about();
        assertEquals("v1.4.5", about.txAppVersion.getText().toString());
        // the remote store version 43 is newer than this build (42); a new user sees no thanks card
        assertEquals(View.VISIBLE, about.btUpdate.getVisibility());
        assertEquals(View.GONE, about.cardSayThanks.getVisibility());
        click(about.btUpdate);
        assertEquals(Intent.ACTION_VIEW + " " + MARKET, started(about));
        click(about.findViewById(R.id.kr_about_share_app));
        // The share button sends an intent with no data, which started() prints with a trailing "
        // null".
        assertEquals(Intent.ACTION_SEND + " null", started(about));
        click(about.findViewById(R.id.kr_about_support));
        assertEquals(".SupportActivity", started(about));
    }

    @Test
    public void thanksCardAndUpdateButtonFollowRemoteValuesAndStats() throws Exception {
        AppStats stats = AppStats.getInstance();
        stats.imagesSaved = 3;
        // Three saved images and a first run four days back are the stats under which the test
        // expects the thanks card to be shown.
        stats.appFirstRunTime = TimeUtils.now() - 4 * TimeUtils.MILLIS_PER_DAY;
        AboutActivity about = about();
        assertEquals(View.VISIBLE, about.cardSayThanks.getVisibility());
        click(about.findViewById(R.id.kr_about_say_thanks));
        assertEquals(Intent.ACTION_VIEW + " " + MARKET, started(about));
        assertTrue(stats.ratePressed);

        // first run under three days ago
        stats.appFirstRunTime = TimeUtils.now() - 2 * TimeUtils.MILLIS_PER_DAY;
        assertEquals(View.GONE, about().cardSayThanks.getVisibility());

        stats.appFirstRunTime = TimeUtils.now() - 4 * TimeUtils.MILLIS_PER_DAY;
        // With the remote thanks switch off, the card stays hidden even though the stats qualify.
        // A remote store version equal to this build's 42 hides the update button.
        remote("about_say_thanks_bt", "false");
        remote("available_google_play_prod_version", "42");
        about = about();
        assertEquals(View.GONE, about.cardSayThanks.getVisibility());
        assertEquals(View.GONE, about.btUpdate.getVisibility());
    }

    @Test
    public void supportRejectsABlankMessageAndMailsAFilledOne() {
        ActivityController<SupportActivity> controller = Robolectric.buildActivity(SupportActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SupportActivity.class).putExtra("subject", "Hi")).setup();
        SupportActivity support = controller.get();
        assertEquals("Hi", support.etMessage.getText().toString());
        // A message of only spaces counts as empty: a toast is shown and no mail intent is
        // started.
        support.etMessage.setText("   ");
        shadowOf(support).clickMenuItem(R.id.kr_support_send_email);
        assertEquals(support.getString(R.string.kr_services_message_is_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(support).getNextStartedActivity());

        support.etMessage.setText("It bends!");
        support.cbIncludeInfo.setChecked(true);
        // leaving the screen and coming back keeps the typed text
        controller.pause().stop().restart().start().resume();
        shadowOf(support).clickMenuItem(R.id.kr_support_send_email);
        Intent chooser = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual mail intent in EXTRA_INTENT, which is a SENDTO with a bare
        // mailto: address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO + " mailto:", mail.getAction() + " " + mail.getData());
        assertEquals("Photo Bender v1.4.5", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // With the include-info box checked, the body is the message, a blank line, and then the
        // device info text shown on the screen.
        assertTrue(text, text.startsWith("It bends!\n\n") && text.endsWith(support.tvDeviceInfo.getText().toString()));
        assertTrue(text, text.contains("Photo Bender v1.4.5 (42)\nOS: Android"));
        assertFalse(support.isFinishing());
    }

    @Test
    public void anonymousSendingNeedsTheRemoteSwitchAndANetworkAndSurvivesARotation() throws Exception {
        ActivityController<SupportActivity> controller = Robolectric.buildActivity(SupportActivity.class).setup();
        // Mode 1 is the anonymous mode, as the button text checked after recreate shows;
        // recreating checks that the chosen mode survives a configuration change.
        controller.get().setSendViaMode(1);
        controller.recreate();
        SupportActivity support = controller.get();
        assertEquals(support.getString(R.string.kr_support_send_anonymously), support.btSendVia.getText().toString());

        // With no active network, asking for mode 1 is expected to leave the button's tag at mode
        // 0.
        shadowOf((ConnectivityManager) support.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        support.setSendViaMode(1);
        assertEquals(0, support.btSendVia.getTag());

        // With the remote switch off, a newly built support screen hides the send-via button.
        remote("support_anonymously", "false");
        support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertEquals(View.GONE, support.btSendVia.getVisibility());
    }

    @Test
    public void rateDialogButtonsSetTheirStats() throws Exception {
        PhotoBenderActivity main = main();
        AppStats stats = AppStats.getInstance();
        int[] buttons = {R.id.kr_rate_dlg_bt_rate_now, R.id.kr_rate_dlg_bt_later, R.id.kr_rate_dlg_bt_no_thanks};
        // The expected values of rateNowPressed, rateLater and rateNoThanks, joined as text, after
        // each button. The flags are not reset between rounds, so each round's expectation
        // includes the flags set before it.
        String[] flags = {"truefalsefalse", "truetruefalse", "truetruetrue"};
        for (int i = 0; i < 3; i++) {
            // Showing the dialog is expected to zero rateDialogImagesSaved, so the field is set to
            // 5 before each round to make that check meaningful.
            stats.rateDialogImagesSaved = 5;
            RateDialog dialog = new RateDialog();
            dialog.show(main.getSupportFragmentManager(), "rate");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, stats.rateDialogImagesSaved);
            click(dialog.getView().findViewById(buttons[i]));
            assertEquals(flags[i], "" + stats.rateNowPressed + stats.rateLater + stats.rateNoThanks);
            assertFalse(dialog.isAdded());
        }
        // One of the rounds must have opened the store page, and showing the dialog must have
        // recorded a dialog time.
        assertEquals(Intent.ACTION_VIEW + " " + MARKET, started(main));
        assertTrue(stats.rateDialogTime > 0);
    }

    @Test
    public void updateInfoShowsOnALaterStartUntilShown() throws Exception {
        AppStats stats = AppStats.getInstance();
        // Moving the first run back by a day makes this a later start, which the test expects to
        // bring up the update notice once.
        stats.appFirstRunTime -= TimeUtils.MILLIS_PER_DAY;
        stats.updateInfoShown = false;
        PhotoBenderActivity main = main();
        DialogFragment update = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("update_info");
        assertNotNull(update);
        assertTrue(stats.updateInfoShown);
        click(update.getView().findViewById(R.id.kr_update_button));
        assertEquals(Intent.ACTION_VIEW + " " + MARKET, started(main));
        assertFalse(update.isAdded());
        // Once updateInfoShown is set, a second main screen must not add the notice again.
        assertNull(Robolectric.buildActivity(PhotoBenderActivity.class).setup().get()
                .getSupportFragmentManager().findFragmentByTag("update_info"));
    }
}
