/*
 * Robolectric tests that save images through the main screen, find their thumbnails in the history
 * view and open them in the image viewer. MediaStoreStandIn is registered for the MediaStore
 * authority before the activity starts, so saves have a provider to write to. Each test works from
 * the newest history entry. The helpers share the main activity, its history view and the intent
 * of the last opened viewer, which the delete test uses to hand the viewer's result back to the
 * main screen.
 */
package com.beltenia.photobender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltenia.photobender.application.AppStats;
import com.beltenia.photobender.application.DeviceConfig;
import com.beltenia.photobender.host.AppHost;
import com.beltenia.photobender.view.GifMovieView;
import com.beltenia.photobender.view.HistoryView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryViewerTest {
    private ActivityController<PhotoBenderActivity> controller;
    private PhotoBenderActivity activity;
    private HistoryView historyView;
    /**
     * Intent of the last opened viewer, kept so that a result can be delivered back against it.
     */
    private Intent viewIntent;

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(PhotoBenderActivity.class).setup();
        activity = controller.get();
        historyView = (HistoryView) activity.findViewById(R.id.kr_history_view);
        AppHost.idle();
    }

    @After
    public void stop() {
        // The main activity is run down to destroyed after each test, so every test starts with a
        // new activity.
        controller.pause().stop().destroy();
        DeviceConfig.instance = null;
    }

    /** Saves through the activity's own save (2 JPG, 3 GIF) and returns the newest history entry. */
    private ImagesHistory.ImageInfo save(int type) throws Exception {
        // The 64 and 48 in the call match the resolution that the info test expects to see.
        activity.onSaveRequested(type, 64, 48, 10, 4, 90, false);
        AppHost.idle();
        // Reads the saved history back; the newest entry is taken from the head of the list.
        return ImagesHistory.loadHistory(activity).imageInfos.getFirst();
    }

    /** The thumbnail slot showing that entry (entries are right-aligned), or null. */
    private ImageView thumbnail(ImagesHistory.ImageInfo info) {
        for (int i = 0; i < historyView.getChildCount(); i++) {
            ImagesHistory.ImageInfo tag = (ImagesHistory.ImageInfo) historyView.getChildAt(i).getTag();
            // Slots without a tag are skipped, so empty slots and entries without a path never
            // match.
            if (tag != null && tag.path.equals(info.path)) {
                return (ImageView) historyView.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the thumbnail and starts the viewer with the intent the main screen asked for. */
    private ActivityController<ImageViewerActivity> open(ImagesHistory.ImageInfo info) throws Exception {
        thumbnail(info).performClick();
        // The main screen starts the viewer for a result; the test builds the viewer from that
        // same intent instead of letting the launch happen.
        viewIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(info.path, viewIntent.getStringExtra("com.beltenia.image_file"));
        // Opening from history is expected to pass view type 2.
        assertEquals(2, viewIntent.getIntExtra("view_type", 0));
        ActivityController<ImageViewerActivity> viewer = Robolectric.buildActivity(ImageViewerActivity.class, viewIntent).setup();
        AppHost.idle();
        return viewer;
    }

    private static ViewGroup content(ImageViewerActivity viewer) {
        return (ViewGroup) viewer.findViewById(R.id.kr_image_view_image_container);
    }

    @Test
    public void savedJpegOpensAsStillAndInfoTellsItsFacts() throws Exception {
        ImagesHistory.ImageInfo info = save(2);
        File file = new File(info.path);
        assertTrue(file.getName().endsWith(".jpg") && file.length() > 0);
        ImageViewerActivity viewer = open(info).get();
        assertTrue(content(viewer).getChildAt(0) instanceof ImageView);
        // the first resume doesn't add a second copy of the picture
        assertEquals(1, content(viewer).getChildCount());

        shadowOf(viewer).clickMenuItem(R.id.kr_image_viewer_action_info);
        AppHost.idle();
        DialogFragment dialog = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("ImageInfo");
        String text = ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
        // The title is the file name without its .jpg extension.
        assertTrue(text.contains("Title: " + file.getName().replace(".jpg", "")));
        assertTrue(text.contains("Format: JPEG"));
        assertTrue(text.contains("Resolution: 64 x 48"));
        assertTrue(text.contains("Date: " + DateFormat.getDateTimeInstance().format(new Date(file.lastModified()))));
        // The size is given in kilobytes of 1000 bytes with one decimal, so a 12345-byte file
        // reads "Size: 12.3 kB", formatted in the default locale.
        assertTrue(text.contains(String.format("Size: %.1f kB", file.length() / 1000f)));
        assertTrue(text.contains("Path: " + file.getAbsolutePath()));
    }

    @Test
    public void anEntryWithoutAPathLeavesTheOthersShown() throws Exception {
        ImagesHistory.ImageInfo info = save(2);
        ImagesHistory history = ImagesHistory.loadHistory(activity);
        // An entry with a null path is appended; showing the history again must still display the
        // real entry and leave a slot without a tag.
        history.imageInfos.add(new ImagesHistory.ImageInfo(null, null));
        historyView.showHistory(null);
        historyView.showHistory(history);
        AppHost.idle();
        assertNotNull(thumbnail(info));
        // Child 4 is expected to hold the entry without a path and so carry no tag.
        assertNull(historyView.getChildAt(4).getTag());
    }

    @Test
    public void savedGifOpensInTheMovieView() throws Exception {
        // Tapping the add-frame button before saving gives the GIF an added frame.
        activity.findViewById(R.id.kr_framesList_add_frame).performClick();
        ImagesHistory.ImageInfo info = save(3);
        assertTrue(info.path.endsWith(".gif"));
        ImageViewerActivity viewer = open(info).get();
        GifMovieView gif = (GifMovieView) content(viewer).getChildAt(0);
        // One tap on the scale-type item is expected to switch the movie view to scale type 1.
        shadowOf(viewer).clickMenuItem(R.id.kr_image_viewer_action_scaleType);
        assertEquals(1, gif.getScaleType());
    }

    @Test
    public void deleteRemovesTheFileAndItsThumbnail() throws Exception {
        ImagesHistory.ImageInfo info = save(2);
        ImageViewerActivity viewer = open(info).get();
        shadowOf(viewer).clickMenuItem(R.id.kr_image_viewer_action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(new File(info.path).exists());
        assertTrue(viewer.isFinishing());
        assertEquals(1, AppStats.getInstance().imagesDeleted);

        ShadowActivity viewerShadow = shadowOf(viewer);
        // The viewer finishes with result code 2; handing that result back with the original
        // intent must remove both the thumbnail and the stored entry.
        assertEquals(2, viewerShadow.getResultCode());
        shadowOf(activity).receiveResult(viewIntent, 2, viewerShadow.getResultIntent());
        AppHost.idle();
        assertNull(thumbnail(info));
        assertTrue(ImagesHistory.loadHistory(activity).imageInfos.isEmpty());
    }

    @Test
    public void clearHistoryEmptiesTheView() throws Exception {
        ImagesHistory.ImageInfo info = save(2);
        thumbnail(info).performLongClick();
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertNull(thumbnail(info));
        // Clearing removes the stored history entirely, so loadHistory returns null instead of an
        // empty history.
        assertNull(ImagesHistory.loadHistory(activity));
    }

    @Test
    public void aMissingFileOrAShortPathIsToldAndNotDeleted() throws Exception {
        ImagesHistory.ImageInfo info = save(2);
        ImageViewerActivity viewer = open(info).get();
        // The file is deleted directly before the delete is confirmed in the viewer.
        new File(info.path).delete();
        shadowOf(viewer).clickMenuItem(R.id.kr_image_viewer_action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("File is already deleted", ShadowToast.getTextOfLatestToast());
        // For a missing file, the result stays RESULT_OK and is not the code 2 that a real delete
        // sets.
        assertEquals(ImageViewerActivity.RESULT_OK, shadowOf(viewer).getResultCode());

        // A two-character path is expected to be rejected at start with a toast, and the viewer
        // finishes.
        Intent intent = new Intent(activity, ImageViewerActivity.class).putExtra("com.beltenia.image_file", "ab")
                .putExtra("com.beltenia.image_uri", "content://media/external/images/media/9");
        viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        assertEquals("Wrong file name", ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void backAndHomeShowTheInterstitialThenFinish() throws Exception {
        ImagesHistory.ImageInfo info = save(2);
        AppStats stats = AppStats.getInstance();
        ImageViewerActivity viewer = open(info).get();
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        // The viewer does not finish right after home; it finishes only after AppHost.idle(), with
        // one ad counted.
        assertFalse(viewer.isFinishing());
        AppHost.idle();
        assertTrue(viewer.isFinishing());
        assertEquals(1, stats.adShownCount);

        // Zeroing the last ad time lets the second interstitial show at once instead of waiting
        // out the gap.
        stats.interstitialAdTime = 0;
        // back leaves once the window has focus, which shows the action bar
        viewer = open(info).windowFocusChanged(true).get();
        viewer.onBackPressed();
        assertFalse(viewer.isFinishing());
        AppHost.idle();
        assertTrue(viewer.isFinishing());
        assertEquals(2, stats.adShownCount);
    }
}
