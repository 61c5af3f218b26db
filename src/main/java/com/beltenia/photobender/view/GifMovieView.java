/*
 * Plays an android.graphics.Movie, such as a decoded GIF, on a SurfaceView using a background
 * RenderThread that draws a frame about every 50 ms. Window focus drives playback. Gaining focus
 * calls startPlaying, which builds a thread from the current movie, holder and scale type. Losing
 * focus calls stopPlaying, which raises the thread's stop flags, wakes it and drops the reference.
 * surfaceCreated resumes a thread that paused because no canvas could be locked, and
 * surfaceDestroyed stops and joins it. The view and the thread share volatile flags and the
 * thread's monitor, which both sides lock before calling notify or wait.
 */
package com.beltenia.photobender.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.ref.WeakReference;

public class GifMovieView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Set by setMovie and captured by RenderThread when it is created, so a later setMovie does
     * not reach a thread that is already playing.
     */
    private Movie movie;
    /**
     * Non-null only between startPlaying and stopPlaying; startPlaying checks it so that it never
     * starts a second thread.
     */
    private RenderThread renderThread;
    /**
     * 0 fits the movie to the canvas in both directions; any other value only shrinks movies
     * larger than the canvas.
     */
    private int scaleType;

    public GifMovieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public GifMovieView(Context context) {
        super(context);
        initView();
    }

    @SuppressLint("NewApi")
    private void initView() {
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        scaleType = 0;
    }

    public void setMovie(byte[] bytes) {
        // bytes must be non-null because its length is read; if decoding yields null, the render
        // thread paints only black.
        this.movie = Movie.decodeByteArray(bytes, 0, bytes.length);
    }

    public void setMovie(String path) {
        this.movie = Movie.decodeFile(path);
    }

    /**
     * Returns true only when it starts a new thread; it returns false if a thread is already
     * playing or there is no holder.
     */
    public final boolean startPlaying() {
        if (renderThread == null) {
            SurfaceHolder holder = getHolder();
            if (holder == null) {
                GifMovieView.class.getSimpleName();
            } else {
                renderThread = new RenderThread(movie, holder, scaleType);
                // startTime anchors the animation clock, so every new thread plays the movie from
                // its beginning.
                renderThread.startTime = SystemClock.uptimeMillis();
                renderThread.start();
                return true;
            }
        }
        return false;
    }

    public final void stopPlaying() {
        if (renderThread != null) {
            renderThread.running = false;
            renderThread.stopRequested = true;
            // notify needs the thread's monitor; it wakes the thread from its paused wait or its
            // frame delay, so the thread sees stopRequested and exits.
            synchronized (renderThread) {
                renderThread.notify();
            }
            renderThread = null;
            return;
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Only a thread that paused itself after lockCanvas returned null is resumed here, and it
        // is given the new holder; after stopPlaying the field is null and nothing happens.
        if (renderThread != null && !renderThread.running) {
            synchronized (renderThread) {
                renderThread.running = true;
                renderThread.holderRef = new WeakReference<>(holder);
                renderThread.notify();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Waits for the thread to end, since the surface is released once this returns and the thread
     * may still hold a locked canvas that it posts after its frame wait.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The reference is saved first because stopPlaying clears the field.
        RenderThread thread = renderThread;
        stopPlaying();
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
        if (renderThread != null) {
            // The thread reads this volatile field at the start of each frame, so the change
            // applies from the next frame.
            renderThread.scaleType = scaleType;
        }
    }

    public int getScaleType() {
        return this.scaleType;
    }

    private static final class RenderThread extends Thread {
        /**
         * Cleared when no canvas can be locked; the loop then waits until surfaceCreated sets it
         * again.
         */
        volatile boolean running;
        volatile boolean stopRequested;
        volatile long startTime;
        /**
         * Target frame period in milliseconds, set to 50 when run starts.
         */
        private int frameDelay;
        Movie movie;
        WeakReference<SurfaceHolder> holderRef;
        volatile int scaleType;

        float scale = 1.0f;
        float offsetX = 0.0f, offsetY = 0.0f;
        /**
         * Bitmap filtering smooths the frames when the canvas is scaled.
         */
        private Paint paint;

        RenderThread(Movie movie, SurfaceHolder holder, int scaleType) {
            this.movie = movie;
            this.holderRef = new WeakReference<>(holder);
            this.scaleType = scaleType;
            paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        }

        public final void run() {
            this.stopRequested = false;
            this.running = true;
            this.frameDelay = 50;
            try {
                while (!this.stopRequested) {
                    // The whole frame, including its delay, runs under the thread's monitor, so
                    // wait can release it and stopPlaying or surfaceCreated can notify.
                    synchronized (this) {
                        boolean stop;
                        try {
                            // sleep while the surface is gone and no stop was requested
                            while (!running && !stopRequested) {
                                wait();
                            }
                            stop = stopRequested;
                        } catch (InterruptedException e) {
                            return;
                        }
                        if (stop) {
                            return;
                        }
                        SurfaceHolder holder = this.holderRef.get();
                        if (holder == null) {
                            // The holder is held weakly; once it has been collected the thread
                            // ends.
                            return;
                        }
                        Canvas canvas = holder.lockCanvas();
                        if (canvas == null) {
                            // There is no surface to draw on, so the next pass waits until
                            // surfaceCreated resumes the thread.
                            running = false;
                        } else {
                            long frameStart = SystemClock.uptimeMillis();
                            // Position in the movie is the time since startTime plus one frame
                            // period, wrapped by the duration: 1230 ms elapsed, frameDelay 50 and
                            // duration 1000 give 1280 % 1000 = 280. A zero duration, a null movie
                            // or a paused thread gives 0.
                            int renderTime = (running && movie != null && movie.duration() != 0) ?
                                    ((int) (SystemClock.uptimeMillis() - startTime) + frameDelay) % movie.duration() : 0;
                            // Clears to black, so areas outside the scaled movie stay black.
                            canvas.drawColor(Color.BLACK);
                            if (movie != null) {
                                int w = movie.width();
                                int h = movie.height();
                                int canvasWidth = canvas.getWidth();
                                int canvasHeight = canvas.getHeight();
                                int scaleType = this.scaleType;
                                float newScale = 1.0f;
                                if (canvasWidth != 0 && canvasHeight != 0) {
                                    // scale type 0 always fits the canvas, others only shrink movies that don't fit
                                    if (!(scaleType != 0 && w <= canvasWidth && h <= canvasHeight)) {
                                        float wScale = ((float) canvasWidth) / ((float) w);
                                        float hScale = ((float) canvasHeight) / ((float) h);
                                        // The smaller ratio is taken so the whole movie fits: a
                                        // 200x100 movie on a 1080x1920 canvas gives 5.4 and 19.2,
                                        // so 5.4.
                                        if (wScale < hScale) {
                                            newScale = wScale;
                                        } else {
                                            newScale = hScale;
                                        }
                                    }
                                }
                                this.scale = newScale;
                                if (canvasWidth == 0 || canvasHeight == 0) {
                                    this.offsetX = 0.0f;
                                    this.offsetY = 0.0f;
                                }
                                int halfScaledWidth = (int) (w * this.scale / 2.0f);
                                int halfScaledHeight = (int) (h * this.scale / 2.0f);
                                // Centres the scaled movie. In the example above the half sizes
                                // are 540 and 270, so the offsets are 540-540=0 and 960-270=690.
                                this.offsetX = canvasWidth / 2 - halfScaledWidth;
                                this.offsetY = canvasHeight / 2 - halfScaledHeight;
                                // The matrix is saved so that restore undoes the translate and
                                // scale after drawing.
                                canvas.save(1);
                                canvas.translate(this.offsetX, this.offsetY);
                                canvas.scale(this.scale, this.scale);
                                // setTime picks the frame; drawing at 0,0 lands at the offset
                                // because of the translation.
                                this.movie.setTime(renderTime);
                                this.movie.draw(canvas, 0, 0, paint);
                                canvas.restore();
                            } else {
                                GifMovieView.class.getSimpleName();
                            }
                            // Sleeps for the rest of the frame period, so a frame that took 12 ms
                            // waits 38 ms. wait releases the monitor, so a stop notify cuts it
                            // short.
                            long delay = ((long) this.frameDelay) - (SystemClock.uptimeMillis() - frameStart);
                            if (delay > 0L) {
                                try {
                                    wait(delay);
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                            // Posting after the wait shows the frame at the end of its period; an
                            // interrupt during the wait ends the thread without posting.
                            holder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            } finally {
                GifMovieView.class.getSimpleName();
            }
        }
    }
}
