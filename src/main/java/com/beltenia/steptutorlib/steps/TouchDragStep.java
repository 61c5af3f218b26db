package com.beltenia.steptutorlib.steps;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.beltenia.steptutorlib.StepSequence;
import com.beltenia.steptutorlib.Tutor;
import com.beltenia.steptutorlib.TweenRunner;
import com.beltenia.steptutorlib.TweenStep;
import com.beltenia.steptutorlib.util.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Moves the tutor to the start point, then drags it to the end point while sending touch events to
 * the view. Tutor position updates become move events. The ends are in host coordinates; the
 * events carry them in the view's own coordinates.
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

    /**
     * Location of the view in the host, set at touch down.
     */
    private final int[] viewLocation = new int[2];

    protected TouchDragStep(StepSequence sequence, View view) {
        super(sequence);
        viewRef = new WeakReference<View>(view);
    }

    @Override
    public final TweenRunner createRunner() {
        // Both the approach and the drag end at rotation 45.
        Tween approachTween = moveTween(getTutor(), startX, startY, 45f, firstDuration, null);
        Tween dragTween = moveTween(getTutor(), endX, endY, 45f, secondDuration, null);
        dragTween.setCallbackTriggers(TweenCallback.BEGIN | TweenCallback.END);
        dragTween.setCallback(new TweenCallback() {
            @Override
            public final void onEvent(int type, BaseTween<?> source) {
                // Skips the touch events when the view has been collected; the drag end still
                // detaches the listener and finishes the step, as failed.
                final View view = viewRef.get();
                if (view == null) {
                    if (type == TweenCallback.END) {
                        getTutor().setTutorListener(null);
                        finish(false);
                    }
                    return;
                }
                switch (type) {
                    case TweenCallback.BEGIN:
                        // touch down when the drag starts
                        ViewUtils.getLocationInAncestor(viewLocation, view, getSequence().hostView);
                        lastEventTime = SystemClock.uptimeMillis();
                        MotionEvent event = MotionEvent.obtain(
                                lastEventTime,
                                lastEventTime,
                                MotionEvent.ACTION_DOWN,
                                getTutor().getPosX(), getTutor().getPosY(),
                                MotionEvent.ACTION_DOWN
                        );
                        event.offsetLocation(-viewLocation[0], -viewLocation[1]);
                        view.onTouchEvent(event);
                        event.recycle();
                        // Attached after the down event, so the view receives moves only during
                        // the drag and not during the approach.
                        getTutor().setTutorListener(TouchDragStep.this);
                        break;

                    case TweenCallback.END:
                        // release when the drag ends
                        lastEventTime = SystemClock.uptimeMillis();
                        event = MotionEvent.obtain(
                                lastEventTime,
                                lastEventTime,
                                MotionEvent.ACTION_UP,
                                getTutor().getPosX(), getTutor().getPosY(),
                                MotionEvent.ACTION_DOWN
                        );
                        event.offsetLocation(-viewLocation[0], -viewLocation[1]);
                        view.onTouchEvent(event);
                        event.recycle();
                        // Detached before finishing, so later tutor moves in other steps send no
                        // events to this view.
                        getTutor().setTutorListener(null);
                        finish(true);
                        break;
                }
            }
        });
        // The approach runs first and the drag second, both ticked on the sequence handler.
        return new TweenRunner(Timeline.createSequence().push(approachTween).push(dragTween),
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
        if (view == null) {
            return;
        }
        MotionEvent event = MotionEvent.obtain(
                lastEventTime,
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_MOVE,
                posX, posY,
                MotionEvent.ACTION_DOWN
        );
        event.offsetLocation(-viewLocation[0], -viewLocation[1]);
        view.onTouchEvent(event);
        event.recycle();
    }
}
