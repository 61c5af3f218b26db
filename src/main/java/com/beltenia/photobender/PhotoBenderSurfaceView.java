/*
 * A GL surface that redraws the editing scene through SceneRenderer only on request and turns
 * touches into one of two actions. While the ZoomTool is active, touches pan and pinch-zoom the
 * view. Otherwise they edit the current grid through the active Tool: each touch point is mapped
 * into world units from the renderer's view rectangle, a Stroke from the down point is built and
 * applied, the vertices are uploaded, undo and redo state is reset, and per-tool stats are
 * recorded. MoveTool strokes are replayed from an undo snapshot taken on touch down. onPause
 * blocks until the GL thread has drained its queue before pausing GL.
 */
package com.beltenia.photobender;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.beltenia.photobender.application.AppStats;
import com.beltenia.photobender.application.GridEditor;
import com.beltenia.photobender.application.Grid;
import com.beltenia.photobender.render.GlQuad;
import com.beltenia.photobender.render.SceneRenderer;
import com.beltenia.photobender.tool.ColorTool;
import com.beltenia.photobender.tool.MoveTool;
import com.beltenia.photobender.tool.Point2;
import com.beltenia.photobender.tool.ShrinkTool;
import com.beltenia.photobender.tool.StretchTool;
import com.beltenia.photobender.tool.Stroke;
import com.beltenia.photobender.tool.Tool;
import com.beltenia.photobender.tool.UndoTool;
import com.beltenia.photobender.tool.ZoomTool;
import com.beltenia.photobender.util.IoUtils;

/**
 * Wraps the glSurfaceView to support suspend/resume of the glThread.
 */
public class PhotoBenderSurfaceView extends GLSurfaceView {

    /**
     * Set while onPause waits for the GL thread to work through its queue. Also used as the lock.
     */
    public static boolean[] paused = new boolean[1];

    /**
     * Minimum interval between handled move events, in milliseconds.
     */
    public static long moveThrottleMs = 40;
    /**
     * Stays 0 until setMaxTextureSize is called; shared by every instance.
     */
    private static int maxTextureSize = 0;

    /**
     * One static Point2 reused for each event's world position, shared across instances, so its
     * value holds only during a single onTouchEvent call.
     */
    private static Point2 scratchPoint = new Point2();

    private SceneRenderer renderer;

    private ScaleGestureDetector scaleDetector;

    private GridEditor appState;

    private TouchListener touchListener;

    private ScaleGestureDetector.SimpleOnScaleGestureListener pinchListener;

    /**
     * The most recent down event position.
     */
    private Point2 lastTouchPoint = new Point2();

    /**
     * Start point of the current stroke, in world units.
     */
    private Point2 downPoint = new Point2();

    /**
     * Rebuilt from downPoint to the current world point on moves and quick taps, then handed to
     * the tool's apply.
     */
    private Stroke pathRecorder = new Stroke();

    private PhotoBenderActivity activity;

    /**
     * Divisors in every screen-to-world conversion, so they must hold the surface size in pixels
     * before touches or conversions happen.
     */
    public int screenWidth;

    public int screenHeight;

    public interface TouchListener {
        void onTouchDown(PhotoBenderSurfaceView view, Tool tool, float x, float y);
        void onTouchMove(PhotoBenderSurfaceView view, Tool tool, float x, float y);
        void onTouchUp();
    }

    /**
     * Event time of the last applied edit; move events arriving within moveThrottleMs of it are
     * dropped.
     */
    private long lastApplyTime;

    private float touchSlopPx;

    public PhotoBenderSurfaceView(final PhotoBenderActivity activity) {
        super(activity);
        setEGLContextClientVersion(2);

        this.activity = activity;
        this.appState = this.activity.gridEditor;
        this.renderer = new SceneRenderer(this.activity, this, new GlQuad());
        // 8-bit RGBA with no depth or stencil buffer, matching the RGBA_8888 holder format set
        // next.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setRenderer(this.renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        this.lastApplyTime = 0;

        // Twenty dp in pixels; converted to world units as the pan dead zone on each touch down.
        this.touchSlopPx = IoUtils.dpToPx(activity, 20.0f);
        this.pinchListener = new PinchZoomListener();
        // The activity receives every touch-down, move and up callback during editing.
        this.touchListener = activity;
    }

    /**
     * The pointer that started the pan; moves reported for other pointer indexes are ignored.
     */
    private int activePointerId = -1;
    private Point2 pressStart = new Point2();
    private Point2 dragDelta = new Point2();
    private float panStartX, panStartY;
    /**
     * Pan limits in world units, recomputed on each touch down from the grid bounds and current
     * view size.
     */
    private float panXMax, panXMin, panYMin, panYMax;
    private float panDeadZone;
    float edgeTop, edgeRight, edgeBottom, edgeLeft; // Extra pan margins, in screen pixels
    float spareA, spareB, spareC;

    private long lastDownTime = 0;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(final MotionEvent event) {
        if (activity.isIgnoringTouches()) {
            // Once touches are being ignored, the whole gesture is swallowed, and only its final
            // UP clears the flag.
            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP) {
                activity.setIgnoringTouches(false);
            }
            return true;
        } else if (!this.isEnabled()) {
            return false;
        } else if (appState.getActiveTool() instanceof ZoomTool) {

            // Pan and zoom gestures:
            if (scaleDetector == null) {
                // Created lazily and discarded whenever another tool handles touches, so each zoom
                // session starts with a fresh detector.
                scaleDetector = new ScaleGestureDetector(getContext(), pinchListener);
            }
            scaleDetector.onTouchEvent(event);
            // While a pinch is in progress, panning is skipped for that event.
            if (scaleDetector.isInProgress()) {
                return true;
            }

            final int action = MotionEventCompat.getActionMasked(event);
            final int actionIndex = event.getActionIndex();
            int pointerId = event.getPointerId(actionIndex);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = pointerId;
                    pressStart.set(event.getX(actionIndex), event.getY(actionIndex));

                    // Turn pixels into world units:
                    float top = toWorldUnits(edgeTop);
                    float right = toWorldUnits(edgeRight);
                    float bottom = toWorldUnits(edgeBottom);
                    float left = toWorldUnits(edgeLeft);

                    Grid grid = appState.getCurrentGrid();
                    // Turns the margins into world coordinates of an expanded grid box: top edge
                    // plus margin, bottom edge minus margin, and likewise for left and right.
                    top += grid.y + grid.height;
                    bottom = grid.y - bottom;
                    left = grid.x - left;
                    right = grid.x + grid.width + right;

                    // Min and max for simple panning, allows looking a bit beyond image when it isn't fit to screen:
                    float viewHeight = renderer.getViewHeight();
                    float viewWidth = renderer.getViewWidth();
                    // Example: grid x -1, width 2, no margins and view width 1 give panXMax 0.5
                    // and panXMin -0.5. With a view width of 4 both become 0, so the image cannot
                    // pan horizontally.
                    panXMax = Math.max(right - viewWidth / 2f, 0f);
                    panXMin = Math.min(left + viewWidth / 2f, 0f);
                    panYMax = Math.max(top - viewHeight / 2f, 0f);
                    panYMin = Math.min(bottom + viewHeight / 2f, 0f);

                    panDeadZone = toWorldUnits(touchSlopPx);

                    // Panning is relative to the view center at touch down, so each drag offsets
                    // from where it began.
                    panStartX = renderer.centerX;
                    panStartY = renderer.centerY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (activePointerId == pointerId) {
                        int pointerIndex = event.findPointerIndex(activePointerId);
                        dragDelta.set(event.getX(pointerIndex) - pressStart.x, event.getY(pointerIndex) - pressStart.y);

                        float panX = panStartX;
                        float panY = panStartY;
                        Point2 delta = dragDelta;
                        // World units per pixel come from the view width and serve both axes; y is
                        // negated because screen y grows downward while world y grows upward.
                        float screenToWorldUnits = renderer.getViewWidth() / getScrWidth();
                        float deltaX = delta.x * screenToWorldUnits;
                        float deltaY = -delta.y * screenToWorldUnits;
                        panX -= deltaX;
                        panY -= deltaY;
                        // Snap to center inside the dead zone, otherwise clamp to the pan range:
                        if (Math.abs(panX) < panDeadZone) {
                            panX = 0;
                        } else if (panX < panXMin) {
                            panX = panXMin;
                        } else if (panX > panXMax) {
                            panX = panXMax;
                        }
                        if (Math.abs(panY) < panDeadZone) {
                            panY = 0;
                        } else if (panY > panYMax) {
                            panY = panYMax;
                        } else if (panY < panYMin) {
                            panY = panYMin;
                        }

                        renderer.setCenter(panX, panY);
                        requestRender();
                    }
                    break;
                default:
                    break;
            }

            return true;
        } else {
            scaleDetector = null; // reset pinch tracking
        }

        final int action = MotionEventCompat.getActionMasked(event);
        // Throttle move events:
        if (action == MotionEvent.ACTION_MOVE
                && event.getEventTime() - lastApplyTime < moveThrottleMs) {
            return true;
        }

        // With no current frame, events are consumed and nothing is edited.
        if (!appState.hasCurrentFrame()) {
            return true;
        }

        final Tool tool = appState.getActiveTool();

        // Screen position to world units:
        Point2 worldPoint = scratchPoint;
        // Example: screenWidth 1000 and x 250 give 0.25, so world x is 0.25 * viewWidth +
        // viewLeft; y is flipped so the bottom edge maps to viewBottom.
        float screenX = event.getX() / getScrWidth();
        float screenY = 1.0f - event.getY() / getScrHeight();
        worldPoint.set(screenX * renderer.getViewWidth() + renderer.getViewLeft(),
                screenY * renderer.getViewHeight() + renderer.getViewBottom());

        boolean consume;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activity.onCanvasTouchDown();

                lastTouchPoint.copyFrom(worldPoint);
                downPoint.copyFrom(worldPoint);

                // A MoveTool stroke starts from a fresh undo snapshot, and lastDownTime marks when
                // that snapshot began.
                if (tool instanceof MoveTool) {
                    appState.getUndoSnapshot(true);
                    lastDownTime = event.getEventTime();
                }

                this.touchListener.onTouchDown(this, tool, event.getX(), event.getY());
                // A touch down never applies the tool; it only records where the stroke starts.
                consume = false;
                break;
            case MotionEvent.ACTION_MOVE:
                consume = true;

                pathRecorder.update(downPoint, worldPoint.x, worldPoint.y);
                this.touchListener.onTouchMove(this, tool, event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                this.touchListener.onTouchUp();

                long now = SystemClock.uptimeMillis();
                // A press lasting more than 200 ms is a long press: for non-Move tools only a
                // quick tap applies once at the release point, and MoveTool never applies on
                // release.
                long pressDuration = now - event.getDownTime();
                long longPressTimeout = 200;
                boolean longPress = pressDuration > longPressTimeout;

                consume = false;
                if (!(tool instanceof MoveTool)) {
                    if (!longPress) {
                        pathRecorder.update(downPoint, worldPoint.x, worldPoint.y);
                        consume = true;
                    }
                }
                break;
            default:
                consume = false;
                break;
        }

        Grid grid = appState.getCurrentGrid();
        if (consume) {
            if (tool instanceof MoveTool) {
                // While the player runs, MoveTool applies against the snapshot itself. Otherwise
                // the grid is reset to the snapshot and the whole stroke from downPoint is applied
                // again, so successive moves do not compound.
                boolean playing = appState.getPlayer().isRunning();
                if (playing) {
                    ((MoveTool) tool).apply(
                            appState.getUndoSnapshot(false),
                            grid, pathRecorder);
                } else {
                    // Apply the full stroke to the grid as it was at the undo snapshot:
                    grid.copyVerticesFrom(appState.getUndoSnapshot(false));
                    tool.apply(grid, pathRecorder);
                }

                // With MoveTool not enabled, a stroke older than 200 ms or longer than 0.1 world
                // units restarts at the current point with a new snapshot. Example: 0.05 units in
                // 150 ms keeps the snapshot, while 0.2 units starts a new segment.
                if (!((MoveTool) tool).isEnabled()) {
                    if (event.getEventTime() - lastDownTime <= 200
                            && !((float) Math.sqrt((downPoint.x - worldPoint.x) * (downPoint.x - worldPoint.x)
                                    + (downPoint.y - worldPoint.y) * (downPoint.y - worldPoint.y)) > 0.1f)) {
                        // Quick, short drag: keep the current undo snapshot.
                    } else {
                        // Start a new stroke from here with a fresh undo snapshot:
                        downPoint.copyFrom(worldPoint);
                        appState.getUndoSnapshot(true);
                        lastDownTime = event.getEventTime();
                    }
                }
            } else {
                tool.apply(grid, pathRecorder);
            }
            // While the player runs, the GL vertices are left untouched here and no render is
            // requested.
            if (!appState.getPlayer().isRunning()) {
                renderer.getProgram().setVertices(grid.vertices);
                requestRender();
            }
            lastApplyTime = event.getEventTime();

            // Each applied edit drops the redo snapshot and resets the undo cursor, so redo
            // history ends at the first new change.
            activity.gridEditor.resetUndoCursor();
            activity.gridEditor.setRedoSnapshot(null);

            activity.gridEditor.markModified();

            // Record stats:
            AppStats stats = AppStats.getInstanceOrNull();
            // A null bendTool is taken to mean the per-tool stats were never set up.
            if (stats.bendTool == null) {
                stats.resetTools();
            }
            AppStats.ToolStats toolStats = null;
            if (tool instanceof MoveTool) {
                toolStats = stats.bendTool;
                if (((MoveTool) tool).isEnabled()) {
                    toolStats.bendContinues++;
                } else {
                    toolStats.bendNotContinues++;
                }
            } else if (tool instanceof UndoTool) {
                toolStats = stats.undoTool;
                if (((UndoTool) tool).isRestorePosition() && ((UndoTool) tool).isRestoreColor()) {
                    toolStats.undoShapeColor++;
                } else if (((UndoTool) tool).isRestorePosition()) {
                    toolStats.undoShape++;
                } else { // color only
                    toolStats.undoColor++;
                }
            } else if (tool instanceof StretchTool) {
                toolStats = stats.stretchTool;
            } else if (tool instanceof ShrinkTool) {
                toolStats = stats.shrinkTool;
            } else if (tool instanceof ColorTool) {
                toolStats = stats.colorTool;
            }
            if (toolStats != null) {
                toolStats.usageCount++;
                // Size buckets: above 66 is large, above 33 up to 66 is medium, and the rest is
                // small. For example, size 50 counts in sizes[1].
                if (tool.getSize() > 66) {
                    toolStats.sizes[2]++; // large
                } else if (tool.getSize() > 33) {
                    toolStats.sizes[1]++; // medium
                } else {
                    toolStats.sizes[0]++; // small
                }
            }
            AppStats.markStatsDirty();
        }
        return true;
    }

    public int getScrWidth() {
        return this.screenWidth;
    }

    public int getScrHeight() {
        return this.screenHeight;
    }

    /**
     * Screen pixels per world unit; for example, screenWidth 1080 with view width 2 gives 540.
     */
    public final float getFitScale() {
        float viewWidth = renderer.getViewWidth();
        float fitScale = getScrWidth() / viewWidth; // Represents how many screen pixels correspond to a world unit
        return fitScale;
    }

    /**
     * Inverse of the touch mapping, writing into out and returning it: a world y of viewBottom +
     * viewHeight maps to screen y 0 at the top.
     */
    public final Point2 worldToScreen(float x, float y, Point2 out) {
        // Maps a world position to screen pixels, with y pointing down.
        float viewWidth = renderer.getViewWidth();
        float viewHeight = renderer.getViewHeight();
        float viewX = x;
        float viewY = (renderer.getViewBottom() + viewHeight) - y;
        viewX = (viewX - renderer.getViewLeft()) / viewWidth;
        viewY = viewY / viewHeight;
        out.set(viewX * getScrWidth(), viewY * getScrHeight());
        return out;
    }

    /**
     * Converts a length in screen pixels to world units.
     */
    private float toWorldUnits(float screenUnits) {
        // Example: view width 2 on a 1000-pixel screen turns 20 pixels into 0.04 world units.
        return renderer.getViewWidth() * screenUnits / getScrWidth();
    }

    public SceneRenderer getRenderer() {
        return this.renderer;
    }

    public GlQuad getMesh() {
        return renderer.getProgram();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    public static void setMaxTextureSize(int size) {
        maxTextureSize = size;
    }

    public static int getMaxTextureSize() {
        return maxTextureSize;
    }

    public final void resetView() {
        // Resets the pan center and zoom without requesting a render; the new view appears on the
        // next draw.
        getRenderer().setCenter(0, 0);
        getRenderer().zoom = 1f;
    }

    /**
     * Runs on the GL thread and releases the UI thread waiting in onPause.
     */
    private static final class PauseReleaseRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (paused) {
                paused[0] = false;
                paused.notifyAll();
            }
        }
    }

    @Override
    public void onPause() {
        synchronized (paused) {
            // The flag is set under the lock before queueing. wait() releases the lock so the GL
            // thread can clear the flag, and the loop guards against spurious wakeups. An
            // interrupt ends the wait early and goes straight on to super.onPause.
            paused[0] = true;
            // Block until the GL thread has run the queued event:
            this.queueEvent(new PauseReleaseRunnable());
            this.requestRender();
            try {
                while (paused[0]) {
                    paused.wait();
                }

            } catch (InterruptedException ex) {
            }
            super.onPause();
        }
    }

    private final class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            // The scale is multiplied into the current zoom and clamped to between 1 and 3; for
            // example, 2.5 times 1.4 gives 3.5, which becomes 3.
            float multiZoom = renderer.zoom * scaleFactor;
            if (multiZoom < 1f) {
                multiZoom = 1f;
            } else if (multiZoom > 3f) {
                multiZoom = 3f;
            }
            renderer.zoom = multiZoom;
            requestRender();
            return true;
        }
    }

}
