/*
 * Plays an Animation live on a background thread, drawing a frame into the activity's surface
 * about every 40 ms. start launches a PlaybackThread only when an animation with at least two
 * keyframes is set and no thread is running. stop interrupts that thread and resets the playback
 * clock. On each pass the thread wraps or ends the clock at the animation's duration, poses a copy
 * of the editor grid, pushes its vertices to the surface mesh and requests a render, then advances
 * the clock by the elapsed wall time. The thread field doubles as the running flag, which the
 * thread clears itself when it exits.
 */
package com.beltenia.photobender.application;

import android.os.SystemClock;

import com.beltenia.photobender.PhotoBenderActivity;
import com.beltenia.photobender.PhotoBenderSurfaceView;

import java.lang.ref.WeakReference;

public final class AnimationPlayer {
    /**
     * Held weakly so playback does not keep the activity alive; once it is collected, the thread
     * reports onFinish and ends.
     */
    protected WeakReference<PhotoBenderActivity> activityRef;
    protected Animation animation;
    protected PlaybackListener listener;
    /**
     * Playback position in seconds, shared by callers and the playback thread. The thread advances
     * it under this object's lock, and resetTime sets it back to zero.
     */
    protected float time = 0;
    protected boolean looping = true;
    /**
     * Non-null while playback runs. The thread sets it to null itself on exit, so isRunning can
     * still report true briefly after stop returns.
     */
    Thread thread;

    public AnimationPlayer(PhotoBenderActivity activity) {
        activityRef = new WeakReference<PhotoBenderActivity>(activity);
    }

    public final void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public final synchronized boolean isRunning() {
        return thread != null;
    }


    /**
     * Returns false and does nothing when no animation is set, playback is already running, or
     * there are fewer than two keyframes.
     */
    public final synchronized boolean start() {
        boolean result = false;

        if (this.animation != null
            && this.thread == null
            && this.animation.keyframes.size() >= 2) {

            // The thread keeps the animation given here, so a later setAnimation does not change a
            // playback already in progress.
            thread = new PlaybackThread(this.animation);
            thread.start();
            result = true;
        }

        return result;
    }

    public final synchronized boolean stop() {
        boolean result = false;

        if (thread != null) {
            thread.interrupt();
            resetTime();
            result = true;
        }

        return result;
    }

    public final synchronized void resetTime() {
        time = 0;
    }

    public final boolean isLooping() {
        return looping;
    }

    public final void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public static class PlaybackListener {
        public void onStart() {}

        public void onFinish() {}

        public void onFrame() {}
    }

    final class PlaybackThread extends Thread {
        private Animation animation;

        public PlaybackThread(Animation animation) {
            this.animation = animation;
        }

        private void clearThread() {
            thread = null;
        }

        @Override public final void run() {
            // Shadows the player's clock: this holds the wall-clock milliseconds at which the
            // current frame began, used to measure how far to advance playback.
            long time = SystemClock.uptimeMillis();

            if (listener != null)
                listener.onStart();

            // An interrupt is handled inside the loop, which reports onFinish and clears the
            // thread, so the loop itself does not test for it.
            while (true) {
                float duration = animation.getDuration();

                if (AnimationPlayer.this.time >= duration) {
                    if (!isLooping()) {
                        resetTime();
                        if (listener != null)
                            listener.onFinish();
                        clearThread();
                        return;
                    }

                    // Wraps the clock into one period. For example, with a duration of 2 and time
                    // 5.3, this gives 5.3 - 2 * floor(2.65) = 1.3.
                    AnimationPlayer.this.time = (float) (AnimationPlayer.this.time - duration *
                                                                                     Math.floor
                                                                                             ((double) AnimationPlayer.this.time /
                                                                                              duration));
                }

                PhotoBenderActivity activity = activityRef.get();

                // Testing isInterrupted here catches a stop that arrives while the thread is not
                // sleeping.
                if (activity != null && !isInterrupted()) {
                    final PhotoBenderSurfaceView surface = activity.surfaceView;

                    // Taken before the grid is posed, so the measured step includes both the work
                    // and the sleep.
                    time = SystemClock.uptimeMillis();

                    // The animation is applied to a copy so the editor's own grid stays unchanged.
                    Grid grid = activity.gridEditor.getCopyGrid();

                    this.animation.apply(grid, AnimationPlayer.this.time);

                    // The activity may have been collected while the grid was posed; the surface
                    // reference is already held.
                    if (activityRef.get() != null) {
                        surface.getMesh().setVertices(grid.vertices);
                        surface.requestRender();

                        if (AnimationPlayer.this.listener != null)
                            AnimationPlayer.this.listener.onFrame();

                        try {
                            sleep(40);
                        } catch (InterruptedException e) {
                            if (listener != null)
                                listener.onFinish();

                            clearThread();
                            break;
                        }

                        synchronized (AnimationPlayer.this) {
                            // For example, a 40 ms sleep plus 5 ms of work advances the clock by
                            // 0.045 s.
                            AnimationPlayer.this.time += (SystemClock.uptimeMillis() - time) / 1000f;
                        }
                    } else {
                        clearThread();
                        if (listener != null)
                            listener.onFinish();
                        break;
                    }
                } else {
                    if (listener != null)
                        listener.onFinish();

                    clearThread();
                    break;
                }
            }
        }
    }
}
