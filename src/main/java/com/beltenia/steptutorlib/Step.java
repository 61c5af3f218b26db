package com.beltenia.steptutorlib;

/**
 * Step
 */
public abstract class Step {

    /**
     * Starts true, so finish() is ignored until start() has run.
     */
    protected boolean ended = true;
    protected boolean succeeded;
    protected Condition condition;
    protected StepSequence sequence;

    /**
     * Total constructor
     * @param sequence step sequence
     */
    protected Step(StepSequence sequence) {
        this.sequence = sequence;
    }

    /**
     * Called by the sequence when this step becomes current, before its condition is checked
     */
    public void onShow() {
    }

    /**
     * Start execution of the step
     */
    public final void start() {
        // Resetting both flags lets a finished step be started again.
        ended = false;
        succeeded = false;
        execute();
    }

    /**
     * Must lead to a call to finish(), directly or from a callback, or the sequence does not move
     * on.
     */
    public abstract void execute();

    /**
     * Cancel execution of the step; the step finishes as failed
     */
    public void cancel() {
        finish(false);
    }

    /**
     * Mark this step as done
     * @param success whether the step succeeded
     */
    public final void finish(boolean success) {
        // Only the first finish after start() reaches the sequence; later calls, such as a cancel
        // after completion, are ignored.
        if (!ended) {
            ended = true;
            succeeded = success;
            sequence.onStepFinished(this);
        }
    }

    /**
     * Provides readiness to start; if the step could not start yet, {@link #getWaitTime()} tells how long to wait
     * @return true if the step can start now; false otherwise
     */
    public boolean canStart() {
        return true;
    }

    /**
     * Time in milliseconds to wait before checking readiness again; must be positive when {@link #canStart()} is false
     * @return wait time in milliseconds
     */
    public long getWaitTime() {
        // Zero is only valid because canStart() returns true by default. A subclass that overrides
        // canStart must also override this, or executeCurrent throws.
        return 0L;
    }

    /**
     * Add condition to step
     * @param condition condition
     * @return this step
     */
    public final Step withCondition(Condition condition) {
        this.condition = condition;
        return this;
    }

    /**
     * Check whether step condition is met or not
     * @return true if met, false otherwise
     */
    public final boolean isConditionMet() {
        // Without a condition, the step always runs.
        return condition != null && condition.check();
    }

    /**
     * Check whether step succeeded or not
     * @return true if succeeded, false otherwise
     */
    public final boolean isSucceeded() {
        return succeeded;
    }

    /**
     * Get step sequence to which this step belongs
     * @return step sequence
     */
    public final StepSequence getSequence() {
        return sequence;
    }

    /**
     * Get tutor
     * @return tutor
     */
    public final Tutor getTutor() {
        return sequence.tutor;
    }
}
