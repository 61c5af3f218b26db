package com.beltenia.photobender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltenia.photobender.application.DeviceConfig;
import com.beltenia.photobender.dialog.CustomSaveDialogFragment;
import com.beltenia.photobender.dialog.FormatDialogFragment;
import com.beltenia.photobender.host.AppHost;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.TrackBox;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private ActivityController<PhotoBenderActivity> controller;
    private PhotoBenderActivity activity;

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(PhotoBenderActivity.class).setup();
        activity = controller.get();
        AppHost.idle();
        // a two-frame animation of 0.8 s a frame
        activity.findViewById(R.id.kr_framesList_add_frame).performClick();
    }

    @After
    public void stop() {
        // The finally clears DeviceConfig.instance even when the teardown throws, so the next test
        // starts without it.
        try {
            controller.pause().stop().destroy();
        } finally {
            DeviceConfig.instance = null;
        }
    }

    /** Saves as the presets do and returns the file that entered the history first. */
    private File save(int type, int width, int height, int fps) throws Exception {
        // Types as the tests use them: 1 PNG, 2 JPEG, 3 GIF, 4 MP4.
        activity.onSaveRequested(type, width, height, fps, 0, 90, false);
        AppHost.idle();
        ImagesHistory history = ImagesHistory.loadHistory(activity);
        assertNotNull(history);
        File file = new File(history.imageInfos.getFirst().path);
        // The file name is the failure message, so an empty file tells which save produced it.
        assertTrue(file.getName(), file.length() > 0);
        // The uri comes from the row that MediaStoreStandIn inserted.
        assertTrue(history.imageInfos.getFirst().uri.startsWith("content://media/"));
        return file;
    }

    @Test
    public void formatDialogShowsPresetsAndBannerAndOpensCustom() throws Exception {
        activity.findViewById(R.id.kr_btSave).performClick();
        AppHost.idle();
        FormatDialogFragment dialog = (FormatDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("format");
        ViewGroup list = dialog.getView().findViewById(R.id.kr_format_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = ((TextView) list.getChildAt(i)).getText().toString();
            // Each row has a title line and a details line; only the text after the first newline
            // is kept.
            rows.add(text.substring(text.indexOf('\n') + 1));
        }
        // the example photo is 456x600: GIF fitted to 480, MP4 through the stand-in encoder, the photo's size
        assertEquals(4, rows.size());
        // For the GIF row, 456·480/600 = 364.8, shown as 364 by 480.
        assertTrue(rows.toString(), rows.get(0).endsWith("364x480, 10fps") && rows.get(1).endsWith("320x480, 25fps")
                && rows.get(2).endsWith("456x600, PNG"));
        ViewGroup banner = dialog.getView().findViewById(R.id.kr_adView_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);

        // The fourth row opens the custom save dialog.
        list.getChildAt(3).performClick();
        AppHost.idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("custom_save"));
    }

    @Test
    public void dialogsFitSizesToTheirLimits() throws Exception {
        // a tall photo over both limits: the full size fits the height too
        Bundle args = new Bundle();
        args.putIntArray("argv", new int[]{1000, 3000, 800, 800, 0, 0, 10, 480, 25, 2});
        FormatDialogFragment format = FormatDialogFragment.newInstance();
        format.setArguments(args);
        format.show(activity.getSupportFragmentManager(), "format");
        AppHost.idle();
        ViewGroup list = format.getView().findViewById(R.id.kr_format_list);
        String row = ((TextView) list.getChildAt(0)).getText().toString();
        // 1000 by 3000 fitted to 800 high gives 1000·800/3000 = 266.7, shown as 266.
        assertTrue(row, row.endsWith("\n266x800"));
        format.dismiss();

        // MP4 limits without a size step
        CustomSaveDialogFragment.SaveArgs saveArgs = new CustomSaveDialogFragment.SaveArgs();
        for (String key : new String[]{"fps", "max_fps", "min_width", "min_height"}) {
            saveArgs.bundle.putInt(key, 16);
        }
        for (String key : new String[]{"max_width", "max_height", "max_width_mp4", "max_height_mp4"}) {
            saveArgs.bundle.putInt(key, 320);
        }
        saveArgs.bundle.putFloat("total_time", 1.6f);
        CustomSaveDialogFragment custom = new CustomSaveDialogFragment();
        custom.setArguments(saveArgs.bundle);
        custom.show(activity.getSupportFragmentManager(), "custom_save");
        AppHost.idle();
        // The MP4 choice must stay visible under these limits.
        assertEquals(View.VISIBLE, custom.getDialog().findViewById(R.id.btMp4).getVisibility());
    }

    @Test
    public void gifHasTheFramesAndDelaysAskedFor() throws Exception {
        // GIF at 40x30 and 5 fps.
        File file = save(3, 40, 30, 5);
        assertTrue(file.getName().endsWith(".gif"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            reader.setInput(in);
            // 1.6 s at 5 fps: 8 frames of 200 ms; nothing was drawn, so every pixel is transparent
            assertEquals(8, reader.getNumImages(true));
            for (int i = 0; i < 8; i++) {
                assertEquals(40, reader.getWidth(i));
                assertEquals(30, reader.getHeight(i));
                Element gce = (Element) ((Element) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0"))
                        .getElementsByTagName("GraphicControlExtension").item(0);
                // GIF delays are in hundredths of a second: 20 is 200 ms, which is 1000/5.
                assertEquals("20", gce.getAttribute("delayTime"));
                // The top byte of ARGB is alpha, and 0 is fully transparent.
                assertEquals(0, reader.read(i).getRGB(0, 0) >>> 24);
            }
        }
    }

    @Test
    public void pngAndJpgHaveTheChosenSize() throws Exception {
        for (int type = 1; type <= 2; type++) {
            // Widths of 65 for PNG and 66 for JPEG tell the two saves apart.
            File file = save(type, 64 + type, 48, 0);
            assertTrue(file.getName().endsWith(type == 1 ? ".png" : ".jpg"));
            BufferedImage image = ImageIO.read(file);
            assertEquals(64 + type, image.getWidth());
            assertEquals(48, image.getHeight());
        }
        // Both saves were added to the history.
        assertEquals(2, ImagesHistory.loadHistory(activity).imageInfos.size());
    }

    @Test
    public void aPhotoThatCannotBeWrittenIsReportedAndNotKept() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoBender");
        dir.getParentFile().mkdirs();
        assertTrue(dir.createNewFile()); // a file where the folder belongs
        // A JPEG save into the blocked folder must fail.
        activity.onSaveRequested(2, 64, 48, 0, 0, 90, false);
        AppHost.idle();
        assertEquals("Saving failed", ShadowToast.getTextOfLatestToast());
        ImagesHistory history = ImagesHistory.loadHistory(activity);
        // Either no history at all or an empty one means nothing was kept.
        assertTrue(history == null || history.imageInfos.isEmpty());
    }

    @Test
    public void mp4HasTheVideoOfTheChosenSizeAndRateAndTheAudio() throws Exception {
        File file = save(4, 320, 480, 25);
        assertTrue(file.getName().endsWith(".mp4"));
        IsoFile iso = new IsoFile(file.getPath());
        List<TrackBox> tracks = iso.getMovieBox().getBoxes(TrackBox.class);
        // One video track followed by one sound track.
        assertEquals(2, tracks.size());
        TrackBox video = tracks.get(0);
        assertEquals("vide", video.getMediaBox().getHandlerBox().getHandlerType());
        assertEquals(320, video.getTrackHeaderBox().getWidth(), 0);
        assertEquals(480, video.getTrackHeaderBox().getHeight(), 0);
        TimeToSampleBox.Entry times = video.getSampleTableBox().getTimeToSampleBox().getEntries().get(0);
        // 1.6 s at 25 fps
        assertEquals(40, times.getCount());
        // The timescale divided by the sample delta gives frames per second, here 25, and 1.6 s ×
        // 25 = 40 samples.
        assertEquals(25, video.getMediaBox().getMediaHeaderBox().getTimescale() / times.getDelta());
        assertEquals("soun", tracks.get(1).getMediaBox().getHandlerBox().getHandlerType());
        // Closing the parser releases the file it read.
        iso.close();
    }
}
