package com.beltenia.steptutorlib;

import android.os.Handler;
import android.view.View;

import aurelienribon.tweenengine.Tween;

import com.beltenia.steptutorlib.util.Clock;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Sequence of steps
 */
public class StepSequence {

    public Listener listener;
    public Tutor tutor;
    public View hostView;

    /**
     * executeCurrent and its pending retries do nothing while idle is true; runNext sets it back
     * to true once the steps run out.
     */
    public boolean idle;
    public boolean finished;

    public List<Step> steps;
    /**
     * Not created by the constructor; it must be set before runNext or onStepFinished runs.
     */
    public ListIterator<Step> stepIterator;
    /**
     * Not created by the constructor; steps that post to it need it set first.
     */
    public Handler handler;

    private Step currentStep;
    private long startTime;

    /**
     * A step that still cannot start 4000 ms after it became current is reported through
     * onStepFinished without being started.
     */
    private static long stepTimeout = 4000L;

    private String tag = StepSequence.class.getSimpleName();

    /**
     * Listener to handle StepSequence events
     */
    public interface Listener {
        /**
         * Called on success
         */
        void onFinished();

        /**
         * Called on fail
         */
        void onFailed();
    }

    /**
     * Total constructor
     * @param tutor tutor
     * @param hostView the view in which target views are looked up
     */
    public StepSequence(Tutor tutor, View hostView) {
        this.tutor = tutor;
        this.hostView = hostView;
        steps = new LinkedList<>();
        idle = true;
        finished = false;

        Tween.registerAccessor(Tutor.class, new TutorTweenAccessor());
    }

    /**
     * Add step to sequence
     * @param step the step to add
     */
    public final void addStep(Step step) {
        steps.add(step);
    }

    /**
     * Stop a running sequence; the current step, if any, is cancelled
     */
    public final void stop() {
        // Does nothing when already idle. With no current step, it reports finished directly.
        if (!idle) {
            idle = true;
            if (currentStep == null) {
                finished = true;
                if (listener != null) {
                    listener.onFinished();
                }
            } else {
                currentStep.cancel();     // the cancelled step fails, which notifies the listener
            }
        }
    }

    /**
     * Notify step sequence that we finished current step
     * @param step the finished step that is current
     */
    public final void onStepFinished(Step step) {
        // Only the current step may report, so a late report from an earlier step throws.
        if (step != currentStep) {
            throw new IllegalArgumentException("Wrong step");
        }
        // A stopped sequence counts as finished only if this step succeeded and no steps remain.
        if (idle) {
            finished = step.isSucceeded() && !stepIterator.hasNext();
            if (listener != null) {
                if (finished) {
                    listener.onFinished();
                } else {
                    listener.onFailed();
                }
            }
        } else {
            // A failed step ends the run without starting the remaining steps, and idle stays
            // false.
            if (!step.isSucceeded()) {
                if (listener != null) {
                    listener.onFailed();
                }
            } else {
                runNext();
            }
        }
    }

    /**
     * Run next step
     */
    public final void runNext() {
        // Steps whose condition is already met are skipped. onShow runs for every step before its
        // check, skipped ones included.
        while (stepIterator.hasNext()) {
            currentStep = stepIterator.next();
            currentStep.onShow();
            if (!currentStep.isConditionMet()) {
                // The timeout is counted from here, so waits before the step can start count
                // toward it.
                Clock.sync();
                startTime = Clock.now();
                executeCurrent();
                return;
            }
        }
        // Also reached when every remaining step is skipped.
        currentStep = null;
        idle = true;
        finished = true;
        if (listener != null) {
            listener.onFinished();
        }
    }

    private void executeCurrent() {
        if (idle) {
            return;
        }
        Clock.sync();
        // Checked before readiness, so a step that never becomes ready ends after the timeout
        // instead of polling forever.
        if (Clock.now() - startTime > stepTimeout) {
            onStepFinished(currentStep);
        } else if (currentStep.canStart()) {
            currentStep.start();
        } else {
            long waitTime = currentStep.getWaitTime();
            // step either can start immediately or wait fixed period of time. If 'wait time' is illegal then implementation
            // of Step.getWaitTime() is wrong.
            if (waitTime <= 0) {
                throw new IllegalArgumentException("If step is not ready to run, waitTimeBeforeExecution() should return value > 0 ");
            }
            // Retries after the step's own wait; ViewStep waits 500 ms, which allows about eight
            // checks before the 4000 ms timeout.
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    executeCurrent();
                }
            }, waitTime);
        }
    }
}
