/*
 * Tests the step tutor library on its own under Robolectric. It parses the Tutor's SVG outline
 * with SvgPathParser, checks that a view step fails when its view never shows, and checks that a
 * tap step delivers a press and release at a chosen offset. run sets the sequence's listener,
 * handler, idle flag and step iterator by hand and then calls runNext. Steps therefore run on the
 * main looper, whose clock each test advances explicitly. outcome stays null until the sequence
 * finishes or fails.
 */
package com.beltenia.steptutorlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.beltenia.photobender.application.DeviceConfig;
import com.beltenia.steptutorlib.steps.ViewStep;
import com.beltenia.steptutorlib.util.SvgPathParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

@RunWith(RobolectricTestRunner.class)
public class StepLibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String outcome;

    @After
    public void release() {
        DeviceConfig.instance = null;
    }

    @Test
    public void readsTheTutorPathData() {
        // readCoordinates fills the given number of x,y pairs into c and gives null, or gives the
        // operator token it meets first, having consumed it.
        ListIterator<String> tokens = Arrays.asList(new Tutor(context).pathData.split("\\s+")).listIterator();
        float[] c = new float[6];
        assertEquals("m", tokens.next());
        assertNull(SvgPathParser.readCoordinates(c, 1, tokens));
        float x0 = c[0], y0 = c[1];
        // A delta of 0 requires the first move-to to parse exactly.
        assertEquals(276.12762f, x0, 0f);
        assertEquals(317.31612f, y0, 0f);
        assertEquals("c", SvgPathParser.readCoordinates(c, 1, tokens));
        float x = x0, y = y0;
        int curves = 0;
        String operator;
        // Lowercase c curves are relative, so each end point (c[4], c[5]) is added to the current
        // position.
        while ((operator = SvgPathParser.readCoordinates(c, 3, tokens)) == null) {
            x += c[4];
            y += c[5];
            curves++;
        }
        assertEquals("C", operator);
        // Uppercase C curves are absolute, so the end point replaces the position.
        while ((operator = SvgPathParser.readCoordinates(c, 3, tokens)) == null) {
            x = c[4];
            y = c[5];
            curves++;
        }
        assertEquals("z", operator);
        assertFalse(tokens.hasNext());
        // 14 curves in all, and after the last one the outline must return within 1e-3 of its
        // start.
        assertEquals(14, curves);
        // the outline ends where it began
        assertEquals(x0, x, 1e-3f);
        assertEquals(y0, y, 1e-3f);
    }

    @Test
    public void aStepWhoseViewNeverShowsTimesOut() {
        FrameLayout host = new FrameLayout(context);
        View hidden = new View(context);
        // A GONE view is never shown, so the step must time out somewhere between 4000 and 4500 ms
        // of looper time.
        hidden.setVisibility(View.GONE);
        host.addView(hidden);
        StepSequence sequence = new StepSequence(new Tutor(context), host);
        sequence.addStep(new ViewStep(sequence, hidden, ViewStep.CLICK));
        run(sequence);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertNull(outcome);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("failed", outcome);
    }

    @Test
    public void aTapPressesAndReleasesTheViewAtItsOwnPoint() {
        FrameLayout host = new FrameLayout(context);
        final List<String> touches = new ArrayList<>();
        View target = new View(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                touches.add(event.getAction() + ":" + (int) event.getX() + "," + (int) event.getY());
                return super.onTouchEvent(event);
            }
        };
        target.setOnClickListener(v -> touches.add("click"));
        // A 40×40 view placed 100 px right and 50 px down; the offset (10, 5) is measured from its
        // own top-left corner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(40, 40);
        params.setMargins(100, 50, 0, 0);
        host.addView(target, params);
        // Attaching the host to an activity and idling gives the target a real layout position and
        // size before the step looks for it.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(host);
        shadowOf(Looper.getMainLooper()).idle();
        StepSequence sequence = new StepSequence(new Tutor(context), host);
        sequence.addStep(new ViewStep(sequence, target, ViewStep.TAP).setOffset(10, 5));
        run(sequence);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("finished", outcome);
        // Events are logged in the view's own coordinates, so both ACTION_DOWN (0) and ACTION_UP
        // (1) land at 10,5 regardless of the margins, and the click follows the release.
        assertEquals("[0:10,5, 1:10,5, click]", touches.toString());
        assertFalse(target.isPressed());
    }

    private void run(StepSequence sequence) {
        sequence.listener = new StepSequence.Listener() {
            @Override
            public void onFinished() {
                outcome = "finished";
            }

            @Override
            public void onFailed() {
                outcome = "failed";
            }
        };
        // A handler on the main looper makes the sequence's posted work run only as the tests
        // advance the looper with idleFor.
        sequence.handler = new Handler(Looper.getMainLooper());
        sequence.idle = false;
        // The iterator must be set before runNext, which takes its steps from it.
        sequence.stepIterator = sequence.steps.listIterator();
        sequence.runNext();
    }
}
