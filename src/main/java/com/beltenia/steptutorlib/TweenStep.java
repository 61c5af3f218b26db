package com.beltenia.steptutorlib;

import aurelienribon.tweenengine.a.a;

/**
 * Step with animation
 */
public abstract class TweenStep extends Step {

    private TweenRunner runner;

    public TweenStep(StepSequence sequence) {
        super(sequence);
    }

    /**
     * Called on every execute(); cancel() acts on the runner from the latest call, so each call
     * must return a new runner.
     */
    public abstract TweenRunner createRunner();

    @Override
    public final void execute() {
        runner = createRunner();
        final TweenRunner current = runner;
        // A new runner has no tick yet, so the ticking loop is set up once per runner.
        if (current.tick == null) {
            current.startTime = System.currentTimeMillis();
            current.tween.c();
            // advances the tween by the time passed since the last tick until it is finished
            current.tick = new Runnable() {
                @Override
                public final void run() {
                    if (current.tween.e()) {
                        return;
                    }

                    final long now = System.currentTimeMillis();
                    // The elapsed time is passed on and then added to startTime, so each tick
                    // advances only by time not yet consumed. Example: start 1000, tick at 1016
                    // gives dt 16 and startTime 1016; a tick at 1033 gives dt 17.
                    final long dt = now - current.startTime;
                    current.tween.c(dt);
                    current.startTime += dt;

                    // Uses the same check as the early return above, so the loop stops by itself.
                    if (!current.tween.e()) {
                        current.scheduleTick();
                    }
                }
            };
            current.scheduleTick();
        }
    }

    @Override
    public void cancel() {
        // stop ticking and pause the tween
        runner.handler.removeCallbacks(runner.tick);
        runner.tween.h_2 = true;
        super.cancel();
    }

    /**
     * Create move tween
     * @param target an object to be moved
     * @param x the target x coordinate
     * @param y the target y coordinate
     * @param angle the target angle coordinate
     * @param duration the duration of the move
     * @param callback callback
     * @return a move tween
     */
    public static aurelienribon.tweenengine.c moveTween(Tutor target, float x, float y, float angle, long duration,
            aurelienribon.tweenengine.e callback) {
        // Type 5 is POINTER_XYR in TutorTweenAccessor, so the three target values are x, y and
        // rotation, in that order.
        aurelienribon.tweenengine.a_2 tween = aurelienribon.tweenengine.c.a(target, 5, duration).a(x, y, angle);
        tween.i = callback;
        aurelienribon.tweenengine.c moveTween = (aurelienribon.tweenengine.c) tween;
        moveTween.n = a.c;
        return moveTween;
    }
}
