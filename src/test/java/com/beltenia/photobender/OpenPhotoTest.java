/*
 * Robolectric tests of opening a photo: picking a file from the main screen's menu, cropping it in
 * CropActivity, and loading it into the editor directly through AppHost.openPhoto. JPEG files of a
 * chosen size are written into a temporary folder with ImageIO. crop() plays the picker's answer
 * back into the main screen and builds CropActivity from the intent the main screen then starts,
 * keeping that intent in cropIntent for tests that rebuild or answer it. Crop results are read as
 * crop_rect_* extras in picture pixels.
 */
package com.beltenia.photobender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.beltenia.photobender.application.DeviceConfig;
import com.beltenia.photobender.application.Grid;
import com.beltenia.photobender.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OpenPhotoTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<PhotoBenderActivity> controller;
    private PhotoBenderActivity activity;
    /**
     * Set by crop(); the rotation test and the failed-load test use it again.
     */
    private Intent cropIntent;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(PhotoBenderActivity.class).setup();
        activity = controller.get();
        AppHost.idle();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        DeviceConfig.instance = null;
    }

    private File jpeg(int width, int height) throws IOException {
        // newFile fails when the name already exists, so each test writes one photo.
        File file = folder.newFile("photo.jpg");
        // An all-black picture of the requested size; only its decoded size matters.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Picks the file through the main screen's "open photo" and starts the crop screen it asks for. */
    private CropActivity crop(File file) throws Exception {
        ShadowActivity main = shadowOf(activity);
        // The first activity started is the picker; answering it with the file's uri makes the
        // main screen start the crop screen, which is captured as the next started activity.
        main.clickMenuItem(R.id.kr_action_open);
        main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        cropIntent = main.getNextStartedActivityForResult().intent;
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        AppHost.idle();
        return crop;
    }

    @Test
    public void aChosenAspectAndSelectAllSetTheCropResult() throws Exception {
        File file = jpeg(1200, 900);
        CropActivity crop = crop(file);
        shadowOf(crop).clickMenuItem(R.id.kr_crop_action_aspect_ratio);
        // the chooser's first row is 16:9
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(crop).clickMenuItem(android.R.id.home);
        Intent result = shadowOf(crop).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The result keeps the uri of the picked file.
        assertEquals(Uri.fromFile(file), result.getData());
        assertEquals(0, result.getIntExtra("crop_rect_left", -1));
        assertEquals(1200, result.getIntExtra("crop_rect_right", -1));
        // 16:9 across the full 1200 px width is 675 px tall; centred in 900 px its top is (900 −
        // 675)/2 = 112.5, so 112 within 4 px.
        assertEquals(112, result.getIntExtra("crop_rect_top", -1), 4);
        assertEquals(675, result.getIntExtra("crop_rect_bottom", -1) - result.getIntExtra("crop_rect_top", -1), 4);

        // Select all widens the window to the whole 1200x900 picture.
        shadowOf(crop).clickMenuItem(R.id.kr_crop_action_select_all);
        shadowOf(crop).clickMenuItem(android.R.id.home);
        result = shadowOf(crop).getResultIntent();
        assertEquals(0, result.getIntExtra("crop_rect_top", -1));
        assertEquals(900, result.getIntExtra("crop_rect_bottom", -1));
    }

    @Test
    public void aCropWindowSurvivesARotation() throws Exception {
        File file = jpeg(1200, 900);
        crop(file);
        // A second crop screen built from the same intent, held by this controller so that it can
        // be recreated.
        ActivityController<CropActivity> controller = Robolectric.buildActivity(CropActivity.class, cropIntent).setup();
        AppHost.idle();
        CropActivity crop = controller.get();
        // the user's window: the middle half of the picture
        crop.cropView.setCropRect(new Rect(crop.bitmapWidth / 4, crop.bitmapHeight / 4,
                crop.bitmapWidth * 3 / 4, crop.bitmapHeight * 3 / 4));
        // recreate destroys the activity and builds it again from its saved state, as a rotation
        // does.
        controller.recreate();
        AppHost.idle();
        crop = controller.get();
        shadowOf(crop).clickMenuItem(android.R.id.home);
        Intent result = shadowOf(crop).getResultIntent();
        // The middle half of 1200x900 runs from 300 to 900 across and from 225 to 675 down.
        assertEquals(300, result.getIntExtra("crop_rect_left", -1), 4);
        assertEquals(225, result.getIntExtra("crop_rect_top", -1), 4);
        assertEquals(900, result.getIntExtra("crop_rect_right", -1), 4);
        assertEquals(675, result.getIntExtra("crop_rect_bottom", -1), 4);
    }

    @Test
    public void aJpegLoadsIntoTheEditorWithItsAspect() throws Exception {
        AppHost.openPhoto(activity, jpeg(1600, 900));
        Grid grid = activity.gridEditor.getCurrentGrid();
        // 226/127 ≈ 1.78 keeps the 1600/900 aspect; the longer side spans 2 units, so the height
        // is 2·900/1600 = 1.125.
        assertEquals(226, grid.vertRow);
        assertEquals(127, grid.vertCol);
        assertEquals(2f, grid.width, 1e-6);
        assertEquals(2f * 900 / 1600, grid.height, 1e-6);
        // isExample is false once the loaded picture has replaced the example photo.
        assertFalse(activity.surfaceView.getMesh().texture.isExample());
    }

    @Test
    public void aWidePanoramaLoadsWithinTheTextureLimit() throws Exception {
        // the long side is five times the limit, the short side far below it
        AppHost.openPhoto(activity, jpeg(6000, 400));
        assertFalse(activity.surfaceView.getMesh().texture.isExample());
        // The 6000 px side is scaled down to exactly maxTextureSize.
        assertEquals(DeviceConfig.instance.maxTextureSize, activity.surfaceView.getMesh().texture.width);
    }

    @Test
    public void aFileThatIsNoImageKeepsTheCurrentPicture() throws Exception {
        File file = folder.newFile("note.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("no image".getBytes());
        }
        // as on a device: no bitmap from bytes that are no image
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        CropActivity crop = crop(file);
        // The crop screen finishes at once, cancelled, and shows the wrong-format toast.
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertEquals(crop.getString(R.string.kr_wrong_image_format), ShadowToast.getTextOfLatestToast());

        // a load that fails after the crop screen tells the user too and keeps the example photo
        ShadowToast.reset();
        // The main screen gets an OK crop result, so its own load then meets the bad file.
        shadowOf(activity).receiveResult(cropIntent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        AppHost.idle();
        assertEquals(crop.getString(R.string.kr_wrong_image_format), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.surfaceView.getMesh().texture.isExample());
        // A height of 2 is the example photo's, so the grid was not rebuilt.
        assertEquals(2f, activity.gridEditor.getCurrentGrid().height, 1e-6);
    }
}
