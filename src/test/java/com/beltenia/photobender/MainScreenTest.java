/*
 * Robolectric tests that drive the main editing screen through real clicks and built touch events,
 * then check the GridEditor's grid, animation, player and tool stats. Each test gets a freshly
 * set-up activity from start, and stop tears it down and clears the static DeviceConfig.instance
 * so no config leaks into the next test. The touch helpers build multi-pointer MotionEvents and
 * send them to a view. Vertex reads assume each vertex keeps x, y and a packed colour float at
 * offsets 0, 1 and 2 from vertexIndex.
 */
package com.beltenia.photobender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.beltenia.photobender.application.Animation;
import com.beltenia.photobender.application.AnimationPlayer;
import com.beltenia.photobender.application.AppStats;
import com.beltenia.photobender.application.DeviceConfig;
import com.beltenia.photobender.application.Grid;
import com.beltenia.photobender.application.GridEditor;
import com.beltenia.photobender.encoder.PackedColor;
import com.beltenia.photobender.host.AppHost;
import com.beltenia.photobender.tool.ColorTool;
import com.beltenia.photobender.tool.MoveTool;
import com.beltenia.photobender.tool.ShrinkTool;
import com.beltenia.photobender.tool.StretchTool;
import com.beltenia.photobender.tool.Stroke;
import com.beltenia.photobender.tool.UndoTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<PhotoBenderActivity> controller;
    private PhotoBenderActivity activity;
    /**
     * The activity's own GridEditor, so grids read from it are the live ones that touches on
     * surfaceView change.
     */
    private GridEditor editor;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(PhotoBenderActivity.class).setup();
        activity = controller.get();
        editor = activity.gridEditor;
        // Runs the work posted while the activity started, so the grid and surface exist before a
        // test reads them.
        AppHost.idle();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        // DeviceConfig.instance is static and outlives the activity, so it is reset after every
        // test.
        DeviceConfig.instance = null;
    }

    /** A touch event of one pointer per x,y pair. */
    static MotionEvent touch(long t, int action, float... xy) {
        // Values are taken in pairs, and an odd trailing value is dropped by the integer division:
        // 5 values make 2 pointers.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so the second x,y pair is pointer 1, which the pinch
            // test addresses with 1 << 8 in its POINTER_DOWN and POINTER_UP actions.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both t, and precision 1 keeps the coordinates exactly as
        // given.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A down, a move and an up, a second after the last gesture (moves are throttled). */
    static void stroke(View view, float x0, float y0, float x1, float y1) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The time is read after the clock advance, so the move follows the down by 100 ms and the
        // up follows 50 ms later.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, x0, y0));
        view.dispatchTouchEvent(touch(t + 100, MotionEvent.ACTION_MOVE, x1, y1));
        view.dispatchTouchEvent(touch(t + 150, MotionEvent.ACTION_UP, x1, y1));
    }

    /** A stroke by dx,dy pixels from the middle of the surface, world point (0,0) while the view is centred. */
    private void strokeFromCentre(float dx, float dy) {
        // The centre in view pixels; with dx = dy = 0 the stroke is a tap, with a down and an up
        // at one point and a move between them.
        float x = activity.surfaceView.getWidth() / 2f, y = activity.surfaceView.getHeight() / 2f;
        stroke(activity.surfaceView, x, y, x + dx, y + dy);
    }

    /** Drags a seek bar from its start to its end. */
    static void slideToEnd(SeekBar bar) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays out a pane just shown
        // The drag runs along the bar's vertical middle from x = 0 to its full width, so the
        // progress reaches the maximum whatever padding the bar has.
        stroke(bar, 0, bar.getHeight() / 2f, bar.getWidth(), bar.getHeight() / 2f);
    }

    private static float distance(Grid g, int v, float x, float y) {
        // Euclidean distance of vertex v, x at v and y at v + 1, from the point (x, y) in grid
        // units.
        return (float) Math.hypot(g.vertices[v] - x, g.vertices[v + 1] - y);
    }

    private static int green(Grid g, int v) {
        PackedColor c = new PackedColor(0, 0, 0, 0);
        // Unpacks the colour float at v + 2 into c; an untouched white vertex reads green 255.
        PackedColor.floatToPacked(g.vertices[v + 2], c);
        return c.green;
    }

    @Test
    public void startsWithTheExamplePhoto() {
        Grid grid = editor.getCurrentGrid();
        // the example photo is 456x600: the longer side spans 2 units
        assertEquals(2f, grid.height, 1e-6);
        assertEquals(2f * 456 / 600, grid.width, 1e-6);
        // A positive screen width shows that the surface has been measured and laid out.
        assertTrue(activity.surfaceView.getScrWidth() > 0);
        assertTrue(activity.isEditorReady());
    }

    @Test
    public void theStartSetsUpEvenWhenTheLogsFolderCannotBeMade() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // renameTo moves the real cache folder aside, and createNewFile then leaves a plain file
        // at its path; both must succeed for the setup itself to hold.
        File cache = app.getCacheDir(); // a file in the cache folder's place: no logs folder can be made in it
        assertTrue(cache.renameTo(new File(cache.getPath() + ".moved")) && cache.createNewFile());
        // Cleared so that onCreate builds a new config instead of keeping the one from start.
        DeviceConfig.instance = null;
        // onCreate is called by hand on the running application, so the start path runs again
        // against the broken cache folder.
        app.onCreate();
        assertNotNull(DeviceConfig.instance);
    }

    @Test
    public void shrinkAndStretchLeaveAVertexUnderThePointerInPlace() {
        Grid g = editor.getCurrentGrid();
        // The middle row and column; vertexIndex gives the offset of that vertex's x in vertices.
        int v = g.vertexIndex(g.vertRow / 2, g.vertCol / 2);
        float x = g.vertices[v], y = g.vertices[v + 1];
        Stroke stroke = new Stroke();
        // The pointer sits exactly on the vertex, at zero distance from the touch.
        stroke.getPointer().set(x, y);
        editor.findTool(ShrinkTool.class).apply(g, stroke);
        editor.findTool(StretchTool.class).apply(g, stroke);
        // A delta of 0 demands exact equality: a vertex at zero distance must not move, not even
        // by rounding.
        assertEquals(x, g.vertices[v], 0f);
        assertEquals(y, g.vertices[v + 1], 0f);
    }

    @Test
    public void eachToolChangesTheGridByItsRuleAndTheStatsAreCountedAndSavedOnPause() {
        Grid g = editor.getCurrentGrid();
        // an inner vertex a little up and right of the centre, and a corner far from it
        int v = g.vertexIndex(g.vertRow / 2 + 4, g.vertCol / 2 + 4), corner = g.vertexIndex(0, 0);
        float restX = g.vertices[v], restY = g.vertices[v + 1];
        // The baseline distance from world point (0,0), which a stroke from the centre hits while
        // the view stays centred.
        float d = distance(g, v, 0, 0);

        // btListTools as used here: 0 zoom, 1 move, 2 rubber (UndoTool), 3 shrink, 4 stretch, 5
        // colour.
        activity.btListTools.get(3).performClick(); // shrink pulls toward the touch
        strokeFromCentre(0, 0);
        assertTrue(distance(g, v, 0, 0) < d);
        // Measured again so that stretch is judged from the shrunk position and not from rest.
        d = distance(g, v, 0, 0);
        activity.btListTools.get(4).performClick(); // stretch pushes away
        strokeFromCentre(0, 0);
        assertTrue(distance(g, v, 0, 0) > d);
        activity.btListTools.get(5).performClick(); // colour blends toward the dark red near the touch only
        strokeFromCentre(0, 0);
        int green = green(g, v);
        assertTrue(green < 255);
        // The corner lies far outside the brush, so its green stays at the full 255 of white while
        // the green of v drops.
        assertEquals(255, green(g, corner));
        // off is how far v has drifted from rest after shrink and stretch; the rubber only has to
        // reduce it, not bring it to zero.
        float off = distance(g, v, restX, restY);
        activity.btListTools.get(2).performClick(); // the rubber restores position and white
        strokeFromCentre(0, 0);
        assertTrue(distance(g, v, restX, restY) < off);
        assertTrue(green(g, v) > green);
        activity.btListTools.get(1).performClick(); // move drags along the stroke, here to the right
        // The position before the move stroke: a 40 px drag to the right must raise x and keep y
        // within 1e-3.
        float x = g.vertices[v], y = g.vertices[v + 1];
        strokeFromCentre(40, 0);
        assertTrue(g.vertices[v] > x);
        assertEquals(y, g.vertices[v + 1], 1e-3);
        assertTrue(editor.isModified());

        // a tap applies on the move and on the up; a bend applies on the move only
        AppStats stats = AppStats.getInstance();
        // The shrink, stretch, colour and rubber strokes above were all taps from the centre, so
        // each counts 2; the one move stroke is the single bend.
        assertEquals(2, stats.shrinkTool.usageCount);
        assertEquals(2, stats.stretchTool.usageCount);
        assertEquals(2, stats.colorTool.usageCount);
        assertEquals(2, stats.undoTool.undoShapeColor);
        assertEquals(1, stats.bendTool.bendNotContinues);
        assertEquals(1, stats.bendTool.sizes[1]);
        // Pausing triggers the save to the AppStatistics preferences; getInt's default of 0 would
        // show the key was never written.
        controller.pause();
        assertEquals(2, activity.getSharedPreferences("AppStatistics", Context.MODE_PRIVATE).getInt("tool_shrink.usage", 0));
        // Resumed again so that the teardown's pause().stop() starts from the resumed state.
        controller.resume();
    }

    @Test
    public void zoomToolPinchesAndPansTheViewAndLeavesTheGrid() {
        // Index 0 is the zoom tool; the vertices are copied to show that touches with it change
        // none of them.
        activity.btListTools.get(0).performClick();
        float[] before = editor.getCurrentGrid().vertices.clone();
        PhotoBenderSurfaceView view = activity.surfaceView;
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, x - 90, y));
        // 1 << 8 puts pointer index 1 into the action's pointer-index bits, so this event is the
        // second finger going down.
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, x - 90, y, x + 90, y));
        view.dispatchTouchEvent(touch(t + 50, MotionEvent.ACTION_MOVE, x - 110, y, x + 110, y)); // begins
        // The span between the fingers grows from 180 px at the second down, to 220 px where the
        // pinch begins, to 300 px: 300/220 ≈ 1.36 clears the 1.3 check.
        view.dispatchTouchEvent(touch(t + 60, MotionEvent.ACTION_MOVE, x - 150, y, x + 150, y));
        view.dispatchTouchEvent(touch(t + 60, MotionEvent.ACTION_POINTER_UP | 1 << 8, x - 150, y, x + 150, y));
        // The last up carries only the one finger that is left.
        view.dispatchTouchEvent(touch(t + 70, MotionEvent.ACTION_UP, x - 150, y));
        assertTrue(view.getRenderer().zoom > 1.3f);
        stroke(view, x, y, x - 100, y); // the picture follows the finger to the left
        // Dragging the picture 100 px to the left moves the view's centre into positive world x.
        assertTrue(view.getRenderer().centerX > 0);
        // A delta of 0 fails on any change to any vertex, however small.
        assertArrayEquals(before, editor.getCurrentGrid().vertices, 0f);
    }

    @Test
    public void framesAreAddedSelectedTimedAndDeleted() {
        Animation a = editor.getAnimation();
        ViewGroup frames = (ViewGroup) activity.findViewById(R.id.kr_framesList_frames_container);
        // Adding a frame appends a keyframe and a thumbnail, and selects the new frame at index 1.
        activity.findViewById(R.id.kr_framesList_add_frame).performClick();
        assertEquals(2, a.keyframes.size());
        assertEquals(2, frames.getChildCount());
        assertEquals(1, editor.getCurrentFrame());
        // Clicking the first thumbnail selects frame 0 in the editor and also marks the view
        // itself as selected.
        frames.getChildAt(0).performClick();
        assertEquals(0, editor.getCurrentFrame());
        assertTrue(frames.getChildAt(0).isSelected());

        // btCurrentFrame opens frameOptView for the current frame, which is 0.
        activity.btCurrentFrame.performClick();
        assertEquals(View.VISIBLE, activity.frameOptView.getVisibility());
        slideToEnd((SeekBar) activity.findViewById(R.id.kr_frame_time_seekbar));
        // The seek bar's maximum gives frame 0 a time of 2.5 s.
        assertEquals(2.5f, a.getKeyframe(0).getDTime(), 0f);
        // The trash deletes the current frame and also closes the options pane.
        activity.findViewById(R.id.kr_frame_time_trash).performClick();
        assertEquals(1, a.keyframes.size());
        assertEquals(1, frames.getChildCount());
        assertEquals(View.GONE, activity.frameOptView.getVisibility());
    }

    @Test
    public void frameUndoStepsBackAndTogglesAsGridEditorUndoSays() {
        Grid g = editor.getCurrentGrid();
        // rest is the untouched grid; bent0 is the grid after one drag of (40, 30) px on frame 0.
        float[] rest = g.vertices.clone();
        strokeFromCentre(40, 30);
        float[] bent0 = g.vertices.clone();
        // on the first frame undo resets the grid, and a second undo brings the bend back
        activity.btFrameUndo.performClick();
        assertArrayEquals(rest, g.vertices, 0f);
        // Activated marks that the next click brings back what undo just removed.
        assertTrue(activity.btFrameUndo.isActivated());
        activity.btFrameUndo.performClick();
        assertArrayEquals(bent0, g.vertices, 0f);
        assertFalse(activity.btFrameUndo.isActivated());

        // on a later frame undo steps back to the frame before, then resets, then toggles back
        activity.findViewById(R.id.kr_framesList_add_frame).performClick();
        // Read again, since the current grid can be a different object after a frame is added.
        g = editor.getCurrentGrid();
        strokeFromCentre(-40, 0);
        float[] bent1 = g.vertices.clone();
        activity.btFrameUndo.performClick();
        // The first undo on frame 1 goes back to frame 0's pose, bent0, and not straight to rest.
        assertArrayEquals(bent0, g.vertices, 0f);
        activity.btFrameUndo.performClick();
        assertArrayEquals(rest, g.vertices, 0f);
        assertTrue(activity.btFrameUndo.isActivated());
        activity.btFrameUndo.performClick();
        assertArrayEquals(bent1, g.vertices, 0f);
    }

    @Test
    public void undoAfterTheRedoSnapshotIsClearedStepsBack() {
        Grid g = editor.getCurrentGrid();
        float[] rest = g.vertices.clone();
        strokeFromCentre(40, 30);
        // Setting the redo snapshot and then clearing it must leave no toggle behind, so the next
        // undo still steps back to rest.
        editor.setRedoSnapshot(g);
        editor.clearRedoSnapshot();
        activity.btFrameUndo.performClick();
        assertArrayEquals(rest, g.vertices, 0f);
    }

    @Test
    public void framesOfOneColourBlendToThatColour() {
        activity.findViewById(R.id.kr_framesList_add_frame).performClick();
        // A clone of the current grid, so apply at t = 0.4 between the two frames writes into the
        // clone.
        Grid blended = (Grid) editor.getCurrentGrid().clone();
        blended.vertices[2] = 0f; // a colour left from an earlier pose
        // Both frames have the same colour, so the blend writes missingValue into vertex 0's
        // colour slot and replaces the 0 set above.
        editor.getAnimation().apply(blended, 0.4f);
        // Comparing the raw bits demands the exact marker value, not just a float close to it.
        assertEquals(Float.floatToIntBits(Grid.missingValue), Float.floatToIntBits(blended.vertices[2]));
    }

    @Test
    public void playStoppedAsItStartsPlaysAgain() throws Exception {
        activity.findViewById(R.id.kr_framesList_add_frame).performClick();
        final AnimationPlayer player = editor.getPlayer();
        player.setListener(new AnimationPlayer.PlaybackListener() {
            @Override
            public void onStart() {
                player.stop(); // a second tap before the first pass
            }
        });
        assertTrue(player.start());
        // Polls up to 100 times at 20 ms, about two seconds, for the player to stop running.
        for (int i = 0; i < 100 && player.isRunning(); i++) {
            Thread.sleep(20);
        }
        assertFalse(player.isRunning());
        player.setListener(null);
        // With the listener removed, a new start must succeed: a stop made inside onStart must not
        // leave the player unable to start again.
        assertTrue(player.start());
    }

    @Test
    public void playRunsThePlayerOverTheFramesAndStops() throws Exception {
        activity.findViewById(R.id.kr_framesList_add_frame).performClick();
        // Frame 1 is bent by a 40 px drag, so its pose differs from frame 0's.
        strokeFromCentre(40, 0);
        float[] second = editor.getCurrentGrid().vertices.clone();

        activity.btPlay.performClick();
        Thread.sleep(300); // the player reads the clock as it starts
        ShadowSystemClock.advanceBy(Duration.ofMillis(800)); // the first frame lasts 0.8 s
        Thread.sleep(200);
        // Once frame 0's 0.8 s has passed, the copy grid holds frame 1's pose.
        assertArrayEquals(second, editor.getCopyGrid().vertices, 0f);
        // Runs the posted UI update so that btPlay's activated state shows the playback.
        AppHost.idle();
        assertTrue(activity.btPlay.isActivated());

        // A second click on play stops the playback.
        activity.btPlay.performClick();
        for (int i = 0; i < 100 && editor.getPlayer().isRunning(); i++) {
            Thread.sleep(20);
        }
        assertFalse(editor.getPlayer().isRunning());
        AppHost.idle();
        assertFalse(activity.btPlay.isActivated());
    }

    @Test
    public void smoothnessSetsTheInterpolatorsTension() {
        // A long press on play opens the animation options.
        activity.btPlay.performLongClick();
        assertEquals(View.VISIBLE, activity.animOptionsView.getVisibility());
        // At t = 0.25 that curve gives 3·0.0625 − 2·0.015625 = 0.1875 − 0.03125 = 0.15625.
        slideToEnd((SeekBar) activity.findViewById(R.id.kr_anim_opt_seekbar));
        // full smoothness is tension 0: y = 3t^2 - 2t^3 (the default tension 0.7 gives 0.203)
        assertEquals(0.15625f, editor.getAnimation().interpolator.interpolate(0.25f), 1e-6f);
    }

    @Test
    public void aLongPressedFrameIsDraggedAndDroppedOutOfTheListDeleted() {
        // the first run's tutorial message covers the screen
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentByTag("tutorial")).commitNow();
        // Two frames, so that one can be dropped without emptying the animation.
        activity.findViewById(R.id.kr_framesList_add_frame).performClick();
        dragFrame(1, 0); // dropped where it was: kept
        assertEquals(2, editor.getAnimation().keyframes.size());
        // A drop 200 px above the thumbnail lands outside the list and deletes frame 1.
        dragFrame(1, -200);
        assertEquals(1, editor.getAnimation().keyframes.size());
    }

    /** Long-presses a frame and, in the same gesture, drags it up by dy. */
    private void dragFrame(int index, float dy) {
        // Lays out the list before the thumbnail's window position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View frame = ((ViewGroup) activity.findViewById(R.id.kr_framesList_frames_container)).getChildAt(index);
        int[] at = new int[2];
        // Window coordinates, because the events go to the decor view, whose origin is the
        // window's.
        frame.getLocationInWindow(at);
        float x = at[0] + frame.getWidth() / 2f, y = at[1] + frame.getHeight() / 2f;
        View root = activity.getWindow().getDecorView();
        // Sending the down to the decor view lets the whole view tree, the list's long-press and
        // drag handling included, see the gesture.
        root.dispatchTouchEvent(touch(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the long press
        long t = SystemClock.uptimeMillis();
        // The time is read after the idled second, so the move comes after the long press.
        root.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, x, y + dy));
        root.dispatchTouchEvent(touch(t + 50, MotionEvent.ACTION_UP, x, y + dy));
    }

    @Test
    public void longPressOnMoveOpensThePaneWhoseControlsSetTheTools() {
        // A long press on the move tool, index 1, opens the tool settings pane.
        activity.btListTools.get(1).performLongClick();
        View pane = activity.findViewById(R.id.kr_tool_cfg_pane);
        assertEquals(View.VISIBLE, pane.getVisibility());
        slideToEnd((SeekBar) activity.findViewById(R.id.kr_seekbar_toolsize));
        // The end of the bar gives the move tool a size of 99.
        assertEquals(99, editor.findTool(MoveTool.class).getSize());

        UndoTool rubber = (UndoTool) editor.findTool(UndoTool.class);
        // The colour-only rubber restores colour but not position; radioRubber then turns position
        // restore back on.
        activity.findViewById(R.id.kr_radio_rubber_color).performClick();
        assertFalse(rubber.isRestorePosition());
        assertTrue(rubber.isRestoreColor());
        activity.findViewById(R.id.radioRubber).performClick();
        assertTrue(rubber.isRestorePosition());
        activity.findViewById(R.id.kr_switch_move_continue).performClick();
        // After a click on the continue switch, the move tool reports isEnabled true.
        assertTrue(((MoveTool) editor.findTool(MoveTool.class)).isEnabled());
        ((ViewGroup) activity.findViewById(R.id.kr_color_choices)).getChildAt(1).performClick();
        // The second colour swatch sets the colour tool's green channel to 0xd6.
        assertEquals(0xd6, ((ColorTool) editor.findTool(ColorTool.class)).getColor().green);

        // a tap outside the pane closes it; the settings button opens it again
        activity.popupLayout.dispatchTouchEvent(touch(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                activity.popupLayout.getWidth() - 1, activity.popupLayout.getHeight() - 1));
        assertEquals(View.GONE, pane.getVisibility());
        // btCfg opens the pane again after it was closed.
        activity.btCfg.performClick();
        assertEquals(View.VISIBLE, pane.getVisibility());
        activity.btTools.performClick(); // the tool bar toggles
        // A tap on btTools hides layoutTools.
        assertEquals(View.GONE, activity.layoutTools.getVisibility());
    }
}
