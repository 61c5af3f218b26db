package com.beltenia.steptutorlib.steps;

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
import com.beltenia.steptutorlib.util.Clock;
import com.beltenia.steptutorlib.util.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Step which uses reference to a target view
 */
public class ViewStep extends TweenStep {

    // gesture types
    // default click - just call view.performClick()
    public static final int CLICK = 1;
    /**
     * Adds a 500 ms pause between press and release, then calls performLongClick.
     */
    public static final int LONG_CLICK = 2;
    // touch down and up at the target point
    public static final int TAP = 3;

    protected WeakReference<View> viewRef;
    /**
     * Any value other than TAP and LONG_CLICK is handled as a plain click.
     */
    int gestureType;

    /**
     * Used as the rotation during the approach, not as a distance; on the target the tutor turns
     * to 45.
     */
    private float pointerOffset;
    private int targetX, targetY;
    /**
     * Added to the located view position to aim at a point inside the view.
     */
    private int offsetX, offsetY;

    /**
     * Total constructor
     * @param sequence step sequence
     * @param view target view
     * @param gestureType the gesture type
     */
    public ViewStep(StepSequence sequence, View view, int gestureType) {
        super(sequence);
        viewRef = new WeakReference<View>(view);
        this.gestureType = gestureType;
        pointerOffset = 30f;
    }

    /**
     * The target is located once, when the runner is created, so a view that moves later is not
     * followed.
     */
    @Override
    public final TweenRunner createRunner() {
        // calculate tutor's target x and y
        final int[] targetLocation = new int[2];
        final View view = getTargetView();
        final Tutor tutor = getSequence().tutor;

        ViewUtils.getLocationInAncestor(targetLocation, view, getSequence().hostView);
        // Example: a view located at (200, 400) with offset (10, 5) gives a target of (210, 405)
        // and an approach start of (195, 375).
        targetX = targetLocation[0] + offsetX;
        targetY = targetLocation[1] + offsetY;

        // move to a point a bit up and left of the target first, then onto the target
        int startX = targetX - 15;
        int startY = targetY - 30;

        Timeline stepTimeline = Timeline.createSequence()
                .push(moveTween(tutor, startX, startY, pointerOffset, 700L, null))
                .push(moveTween(tutor, targetX, targetY, 45f, 300L, null));

        // press: scale the tutor down and back, then perform the gesture on the view
        float startScale = 0.8f, endScale = 1.0f;
        // Type 6 scales only X: down to 0.8, then back to 1.0, 80 ms each.
        Tween pressTween = Tween.to(getTutor(), 6, 80f).target(startScale);
        Tween releaseTween = Tween.to(getTutor(), 6, 80f).target(endScale);

        // pause between the two for long clicks
        long delay = gestureType == LONG_CLICK ? 500L : 0L;

        Timeline pressTimeline = Timeline.createSequence().push(pressTween);
        // For anything but a long click the added delay is 0 ms, so press and release run back to
        // back.
        pressTimeline.pushPause(delay);

        pressTimeline.push(releaseTween);
        pressTimeline.setCallbackTriggers(TweenCallback.BEGIN | TweenCallback.END);
        pressTimeline.setCallback(new TweenCallback() {
            @Override
            public final void onEvent(int type, BaseTween<?> source) {
                // A collected view gets no gesture; the press end then finishes the step as failed.
                if (getTargetView() == null) {
                    if (type == TweenCallback.END) {
                        finish(false);
                    }
                    return;
                }
                switch (type) {
                    case TweenCallback.BEGIN:
                        // The view is shown pressed when the press starts; performGesture clears
                        // this for every gesture.
                        getTargetView().setPressed(true);
                        break;
                    case TweenCallback.END:
                        performGesture(getTargetView(), gestureType);
                        finish(true);
                        break;
                }
            }
        });

        // The press and gesture timeline is appended after the approach, so the gesture starts
        // only once the tutor is on the target.
        stepTimeline.push(pressTimeline);
        return new TweenRunner(stepTimeline, getSequence().handler);
    }

    /**
     * Cancel execution of the step; the step finishes as failed
     */
    @Override
    public final void cancel() {
        super.cancel();
    }

    /**
     * Provides readiness to start: the target view must exist and be visible; if it could not start yet,
     * {@link #getWaitTime()} tells how long to wait
     */
    @Override
    public final boolean canStart() {
        // A collected, missing, invisible or gone target keeps the sequence polling until its
        // timeout.
        View view = getTargetView();
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Time in milliseconds to wait before checking readiness again
     * @return wait time in milliseconds
     */
    @Override
    public final long getWaitTime() {
        return 500L;
    }

    /**
     * Execute specified gesture on view
     * @param view target view
     * @param gestureType type of gesture
     */
    public void performGesture(View view, int gestureType) {
        long time;
        MotionEvent event;
        switch (gestureType) {
            // Sends a down and an up event at the target point, in the view's own coordinates.
            case TAP:
                Clock.sync();
                time = Clock.now();
                event = MotionEvent.obtain(
                        time,
                        time,
                        MotionEvent.ACTION_DOWN,
                        offsetX, offsetY,
                        MotionEvent.ACTION_DOWN
                );
                view.onTouchEvent(event);
                event.setAction(MotionEvent.ACTION_UP);
                view.onTouchEvent(event);
                event.recycle();
                view.setPressed(false);
                break;
            // Also covers CLICK and any unknown gesture type.
            default:
                view.performClick();
                view.setPressed(false);
                break;
            case LONG_CLICK:
                view.performLongClick();
                view.setPressed(false);
                break;
        }
    }

    /**
     * Must be called before the step runs, since the offsets are read in createRunner.
     */
    public final ViewStep setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        return this;
    }

    /**
     * Subclasses override this to aim at another view; canStart and the gesture callbacks all go
     * through it.
     */
    protected View getTargetView() {
        return viewRef.get();
    }
}
