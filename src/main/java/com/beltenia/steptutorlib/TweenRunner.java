/*
 * Holds one tween with the Handler and timing state that TweenStep uses to advance it frame by
 * frame.
 */
package com.beltenia.steptutorlib;

import android.os.Handler;

import aurelienribon.tweenengine.BaseTween;

/**
 * Helper class for running tweens
 */
public class TweenRunner {

    Handler handler;
    BaseTween<?> tween;
    long startTime;
    Runnable tick;

    private static final String tag = TweenRunner.class.getSimpleName();

    private static long framesPerSecond = 60;

    public TweenRunner(BaseTween<?> tween, Handler handler) {
        this.tween = tween;
        this.handler = handler;
    }

    final void scheduleTick() {
        // Integer division gives the delay: 16 ms at 60 fps, or 12 ms for every runner once
        // setHighFrameRate has been called.
        handler.postDelayed(tick, 1000 / framesPerSecond);
    }

    public static void setHighFrameRate() {
        framesPerSecond = 80;
    }
}
