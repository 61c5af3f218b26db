package com.beltenia.photobender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.beltenia.photobender.application.DeviceConfig;
import com.beltenia.photobender.application.Grid;
import com.beltenia.photobender.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<PhotoBenderActivity> controller;
    private PhotoBenderActivity activity;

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

    /** Sends a down, a move and an up across the surface. */
    static void stroke(PhotoBenderSurfaceView view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void startsWithTheExamplePhotoAndAStrokeBendsTheGrid() {
        Grid grid = activity.gridEditor.getCurrentGrid();
        // the example photo is 456x600: the longer side spans 2 units
        assertEquals(2f, grid.height, 1e-6);
        assertEquals(2f * 456 / 600, grid.width, 1e-6);
        assertTrue(activity.surfaceView.getScrWidth() > 0);

        float[] before = grid.vertices.clone();
        int w = activity.surfaceView.getWidth(), h = activity.surfaceView.getHeight();
        stroke(activity.surfaceView, w / 2f, h / 2f, w / 2f + 40, h / 2f + 30);
        assertFalse(Arrays.equals(before, activity.gridEditor.getCurrentGrid().vertices));
        assertTrue(activity.gridEditor.isModified());
    }
}
