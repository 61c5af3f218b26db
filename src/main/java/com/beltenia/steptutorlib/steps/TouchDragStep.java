package com.beltenia.steptutorlib.steps;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import aurelienribon.tweenengine.Timeline;

import com.beltenia.steptutorlib.StepSequence;
import com.beltenia.steptutorlib.Tutor;
import com.beltenia.steptutorlib.TweenRunner;
import com.beltenia.steptutorlib.TweenStep;

import java.lang.ref.WeakReference;

/**
 * Moves the tutor to the start point, then drags it to the end point while sending touch events to
 * the view. Tutor position updates become move events.
 */
public class TouchDragStep extends TweenStep implements Tutor.TutorListener {

    protected WeakReference<View> viewRef;

    private long firstDuration = 700L;
    private long secondDuration = 700L;

    protected float startX, startY;
    protected float endX, endY;

    /**
     * Set at touch down and used as the down time of every move event.
     */
    long lastEventTime;

    protected TouchDragStep(StepSequence sequence, View view) {
        super(sequence);
        viewRef = new WeakReference<View>(view);
    }

    @Override
    public final TweenRunner createRunner() {
        // Both the approach and the drag end at rotation 45.
        aurelienribon.tweenengine.c startRotate = moveTween(getTutor(), startX, startY, 45f, firstDuration, null);
        aurelienribon.tweenengine.a_2 endRotate = moveTween(getTutor(), endX, endY, 45f, secondDuration, null);
        endRotate.j = 5;
        endRotate.i = new aurelienribon.tweenengine.e() {
            @Override
            public final void a(int type) {
                // Skips the touch events when the view has been collected.
                final View view = viewRef.get();
                if (view == null) {
                    return;
                }
                switch (type) {
                    case 1:
                        // touch down when the drag starts
                        final View v = viewRef.get();
                        lastEventTime = SystemClock.uptimeMillis();
                        MotionEvent event = MotionEvent.obtain(
                                lastEventTime,
                                lastEventTime,
                                MotionEvent.ACTION_DOWN,
                                getTutor().getPosX(), getTutor().getPosY(),
                                MotionEvent.ACTION_DOWN
                        );
                        v.onTouchEvent(event);
                        event.recycle();
                        // Attached after the down event, so the view receives moves only during
                        // the drag and not during the approach.
                        getTutor().setTutorListener(TouchDragStep.this);
                        break;

                    case 4:
                        // release when the drag ends
                        lastEventTime = SystemClock.uptimeMillis();
                        event = MotionEvent.obtain(
                                lastEventTime,
                                lastEventTime,
                                MotionEvent.ACTION_UP,
                                getTutor().getPosX(), getTutor().getPosY(),
                                MotionEvent.ACTION_DOWN
                        );
                        view.onTouchEvent(event);
                        event.recycle();
                        // Detached before finishing, so later tutor moves in other steps send no
                        // events to this view.
                        getTutor().setTutorListener(null);
                        finish(true);
                        break;
                }
            }
        };
        // The approach runs first and the drag second, both ticked on the sequence handler.
        return new TweenRunner(Timeline.j().a(startRotate).a((aurelienribon.tweenengine.c) endRotate),
                getSequence().handler);
    }

    /**
     * Use a long duration for the drag
     * @return this step
     */
    public final TouchDragStep withLongDuration() {
        // Lengthens only the drag; the approach stays at 700 ms.
        secondDuration = 2000L;
        return this;
    }

    /**
     * Called for each position update, so each drag frame sends up to two move events, one per
     * axis.
     */
    @Override
    public final void onPositionChanged(float posX, float posY) {
        final View view = viewRef.get();
        MotionEvent event = MotionEvent.obtain(
                lastEventTime,
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_MOVE,
                posX, posY,
                MotionEvent.ACTION_DOWN
        );
        view.onTouchEvent(event);
        event.recycle();
    }
}
