/*
 * Drives the main activity under Robolectric to check the app's tutorial: the first-run message
 * and its start button, the help dialog's three entries, a full run of the basic tutorial, and
 * stopping it partway. Every test calls start first, which builds the activity and then runs the
 * main looper through AppHost.idle so that work posted during startup has settled. stop tears the
 * activity down and clears the shared DeviceConfig.instance after each test. startFromMenu wraps
 * the tutorial sequence's listener so that outcome records how the sequence ends. Time only moves
 * through idleFor, so the tutor's animation advances exactly as far as a test lets the looper run.
 */
package com.beltenia.photobender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beltenia.photobender.application.AppStats;
import com.beltenia.photobender.application.DeviceConfig;
import com.beltenia.photobender.dialog.HelpDialog;
import com.beltenia.photobender.host.AppHost;
import com.beltenia.photobender.tool.MoveTool;
import com.beltenia.steptutorlib.StepSequence;
import com.beltenia.steptutorlib.util.ViewUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private ActivityController<PhotoBenderActivity> controller;
    private PhotoBenderActivity activity;
    /**
     * Null until the wrapped listener reports "finished" or "failed"; the polling loops use it as
     * their stop condition.
     */
    private String outcome;

    private void start(boolean firstRun) throws Exception {
        // Any nonzero appFirstRunTime counts as an earlier run; left at its default, the activity
        // shows the first-time message, and with it set no tutorial fragment is created at all.
        if (!firstRun) {
            AppStats.getInstance().appFirstRunTime = 1;
        }
        controller = Robolectric.buildActivity(PhotoBenderActivity.class).setup();
        activity = controller.get();
        AppHost.idle();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        DeviceConfig.instance = null;
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due by then; idleFor(0)
     * runs only tasks that are already due.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Gives null once no fragment tagged "tutorial" is attached, which the tests use to check that
     * the tutorial has been removed.
     */
    private TutorialFragment tutorial() {
        return (TutorialFragment) activity.getSupportFragmentManager().findFragmentByTag("tutorial");
    }

    /** Starts the tutorial from the menu and records how its sequence ends. */
    private TutorialFragment startFromMenu() {
        shadowOf(activity).clickMenuItem(R.id.kr_action_tutorial);
        idleFor(0);
        TutorialFragment fragment = tutorial();
        // The app's own listener is kept so the wrapper can record the outcome first and then
        // forward the call, letting the app still tear the tutorial down.
        final StepSequence.Listener app = fragment.tutorialSequence.listener;
        fragment.tutorialSequence.listener = new StepSequence.Listener() {
            @Override
            public void onFinished() {
                outcome = "finished";
                app.onFinished();
            }

            @Override
            public void onFailed() {
                outcome = "failed";
                app.onFailed();
            }
        };
        return fragment;
    }

    /**
     * The tutorial changes the move tool's size while it runs and must put it back when it
     * finishes or is stopped; the tests compare against the value read before starting.
     */
    private int moveSize() {
        return activity.gridEditor.findTool(MoveTool.class).getSize();
    }

    @Test
    public void firstRunShowsTheMessageWhoseButtonStartsTheTutorial() throws Exception {
        start(true);
        TutorialFragment fragment = tutorial();
        assertTrue(fragment.firstTimeView.isShown());
        // Until the start button is clicked no sequence exists; the click creates it and sets it
        // running, which is why idle is false afterwards.
        assertNull(fragment.tutorialSequence);
        fragment.firstTimeView.findViewById(R.id.kr_tutorial_firsttime_bt_start_tut).performClick();
        assertFalse(fragment.firstTimeView.isShown());
        assertFalse(fragment.tutorialSequence.idle);
        // Torn down here because the second start replaces controller, and the @After method would
        // only tear down the later activity.
        controller.pause().stop().destroy();
        // a later run shows no message
        start(false);
        assertNull(tutorial());
    }

    @Test
    public void helpListsItsThreeEntries() throws Exception {
        start(false);
        List<String> labels = new ArrayList<>();
        // Leaves a tool other than the move tool active, so the tutorial entry later has to ask
        // for confirmation before it switches tools.
        activity.btListTools.get(0).performClick();
        // Entries are opened from last to first: 2 starts the video link, 1 shows the buttons
        // description, and 0 (the tutorial) comes last, so its confirm dialog is still open at the
        // end. The labels list is cleared each pass, so the checked labels come from the last
        // dialog shown.
        for (int entry = 2; entry >= 0; entry--) {
            activity.findViewById(R.id.kr_btHelp).performClick();
            idleFor(0);
            HelpDialog help = (HelpDialog) activity.getSupportFragmentManager().findFragmentByTag("help");
            ListView list = ((AlertDialog) help.getDialog()).getListView();
            labels.clear();
            for (int i = 0; i < list.getCount(); i++) {
                // Each row is built straight from the adapter, and the text of its kr_button view
                // is taken as the label.
                labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.kr_button)).getText().toString());
            }
            shadowOf(list).performItemClick(entry);
            idleFor(0);
        }
        assertEquals(Arrays.asList("Basic tutorial", "Buttons description", "Examples on YouTube"), labels);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getData().getHost().endsWith("youtube.com"));
        assertTrue(activity.findViewById(R.id.kr_buttons_description).isShown());
        // with another tool active the tutorial asks first, then starts with the move tool
        assertNull(tutorial());
        AlertDialog confirm = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("confirm_dlg")).getDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertFalse(tutorial().tutorialSequence.idle);
        assertTrue(activity.gridEditor.getActiveTool() instanceof MoveTool);
    }

    @Test
    public void theBasicTutorialRunsToItsEnd() throws Exception {
        start(false);
        int size = moveSize();
        int largest = size;
        TutorialFragment fragment = startFromMenu();
        View root = activity.findViewById(R.id.kr_root_view);
        ViewGroup frames = (ViewGroup) activity.findViewById(R.id.kr_framesList_frames_container);
        List<int[]> tips = new ArrayList<>();
        List<Integer> selected = new ArrayList<>();
        float[] afterFirstStroke = null;
        boolean played = false;
        // Polls in 20 ms steps of looper time for at most 60 s, stopping as soon as outcome is
        // set. On each step it records the tutor pointer's rounded position, the selected frame
        // when it changes, whether the player ever ran, and the largest move size seen.
        for (int t = 0; t < 60000 && outcome == null; t += 20) {
            idleFor(20);
            tips.add(new int[]{Math.round(fragment.tutor.getPosX()), Math.round(fragment.tutor.getPosY())});
            int current = activity.gridEditor.getCurrentFrame();
            // Only changes are appended, so the list holds the order of selections rather than one
            // entry per tick; for example, ticks on frames 0,0,1,1,0 give [0, 1, 0].
            if (selected.isEmpty() || selected.get(selected.size() - 1) != current) {
                selected.add(current);
            }
            // The third distinct selection marks the point just after the first move stroke, so
            // keyframe 1's vertices are copied there for comparison with the final ones.
            if (afterFirstStroke == null && selected.size() == 3) {
                // the move stroke bent the added frame before frames were selected
                afterFirstStroke = activity.gridEditor.getAnimation().getKeyframe(1).getGrid().vertices.clone();
                assertFalse(Arrays.equals(activity.gridEditor.getAnimation().getKeyframe(0).getGrid().vertices, afterFirstStroke));
            }
            played |= activity.gridEditor.getPlayer().isRunning();
            largest = Math.max(largest, moveSize());
        }
        assertEquals("finished", outcome);
        // For each listed button and both frame thumbnails, the pointer must at some step have
        // been within 1 px of the view's top-left corner, measured in kr_root_view coordinates.
        for (int id : new int[]{R.id.kr_bt_curr_frame, R.id.kr_framesList_add_frame, R.id.kr_btToolMove, R.id.kr_btPlay,
                R.id.radioRubber, R.id.kr_btCfg, R.id.kr_btSave}) {
            assertVisited(tips, activity.findViewById(id), root);
        }
        assertVisited(tips, frames.getChildAt(0), root);
        assertVisited(tips, frames.getChildAt(1), root);
        assertEquals(Arrays.asList(0, 1, 0, 1, 0, 1), selected);
        // the later strokes bent it again
        assertFalse(Arrays.equals(afterFirstStroke, activity.gridEditor.getAnimation().getKeyframe(1).getGrid().vertices));
        assertTrue(played);
        // The run enlarged the move tool for a while and then restored the original size exactly.
        assertTrue(largest > size);
        assertEquals(size, moveSize());
        assertNull(tutorial());
        assertFalse(activity.tutorialItem.isVisible());
    }

    /**
     * Converts the view's top-left corner into root's coordinates and accepts any recorded pointer
     * position within 1 px on both axes, because the positions are rounded floats. For example, a
     * view at (120, 640) passes with a tip at (121, 639) and fails with one at (122, 640).
     */
    private static void assertVisited(List<int[]> tips, View view, View root) {
        int[] at = new int[2];
        ViewUtils.getLocationInAncestor(at, view, root);
        for (int[] tip : tips) {
            if (Math.abs(tip[0] - at[0]) <= 1 && Math.abs(tip[1] - at[1]) <= 1) {
                return;
            }
        }
        throw new AssertionError("the pointer never reached " + view);
    }

    @Test
    public void theStopButtonStopsIt() throws Exception {
        start(false);
        int size = moveSize();
        TutorialFragment fragment = startFromMenu();
        // Waits in 100 ms steps until the tutorial has changed the move size, so that the stop is
        // checked for restoring a size that really was altered.
        while (moveSize() == size) {
            idleFor(100);
        }
        View stop = fragment.getView().findViewById(R.id.kr_step_tutorial_stop_button);
        assertTrue(stop.isShown());
        stop.performClick();
        // One second of looper time lets the stop run its teardown and the listener report
        // "failed".
        idleFor(1000);
        assertEquals("failed", outcome);
        assertEquals(size, moveSize());
        assertNull(tutorial());
    }
}
