package com.beltenia.steptutorlib;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Cubic;

import com.beltenia.steptutorlib.util.Clock;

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
            Clock.sync();
            current.startTime = Clock.now();
            current.tween.start();
            // advances the tween by the time passed since the last tick until it is finished
            current.tick = new Runnable() {
                @Override
                public final void run() {
                    if (current.tween.isFinished()) {
                        return;
                    }

                    Clock.sync();
                    final long now = Clock.now();
                    // The elapsed time is passed on and then added to startTime, so each tick
                    // advances only by time not yet consumed. Example: start 1000, tick at 1016
                    // gives dt 16 and startTime 1016; a tick at 1033 gives dt 17.
                    final long dt = now - current.startTime;
                    current.tween.update(dt);
                    current.startTime += dt;

                    // Uses the same check as the early return above, so the loop stops by itself.
                    if (!current.tween.isFinished()) {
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
        runner.tween.pause();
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
    public static Tween moveTween(Tutor target, float x, float y, float angle, long duration,
            TweenCallback callback) {
        // Type 5 is POINTER_XYR in TutorTweenAccessor, so the three target values are x, y and
        // rotation, in that order.
        Tween tween = Tween.to(target, 5, duration).target(x, y, angle);
        tween.setCallback(callback);
        tween.ease(Cubic.INOUT);
        return tween;
    }
}
