/*
 * Drags a bitmap snapshot of a view across a FrameLayout container. startDrag copies the source
 * view into an overlay ImageView placed over the source's position; while that overlay is visible,
 * the host layout passes touches to intercept and handleTouch. Move events shift the overlay under
 * the finger, and any other event calls drop, which reports the source view and raw screen
 * coordinates to dropListener and hides the overlay. The overlay's visibility is the only drag
 * state, so startDrag must come before the touches.
 */
package com.beltenia.photobender.view.draglayout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public final class DragController {

    public interface OnDropListener {
        void onDrop(View view, int x, int y);
    }

    /**
     * Public and may stay null, in which case a drop only hides the overlay.
     */
    public OnDropListener dropListener;
    protected Activity activity;
    protected FrameLayout container;
    /**
     * Created once on the first drag and reused; VISIBLE means a drag is in progress.
     */
    protected ImageView dragView;

    private final int offset;
    protected View sourceView;

    public DragController(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;

        // Shift the drag view up a little so it is not hidden under the finger
        offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics());
    }

    public final void startDrag(View source) {
        // The overlay is added to the container only on first use, so later drags reuse the same
        // child.
        if (dragView == null) {
            dragView = new ImageView(activity);
            container.addView(dragView);
        }

        this.sourceView = source;

        // The snapshot is taken while the drawing cache is enabled, and the cache is switched off
        // again right after copying it.
        sourceView.setDrawingCacheEnabled(true);
        sourceView.buildDrawingCache(true);

        Bitmap bitmap = Bitmap.createBitmap(sourceView.getDrawingCache());
        sourceView.setDrawingCacheEnabled(false);
        dragView.setImageBitmap(bitmap);

        // The cast holds because the overlay was added to a FrameLayout, whose children get
        // FrameLayout.LayoutParams.
        FrameLayout.LayoutParams originalDragViewLP = (FrameLayout.LayoutParams) dragView.getLayoutParams();
        int[] location = new int[2];
        sourceView.getLocationInWindow(location);
        int[] localOffset = new int[2];
        container.getLocationInWindow(localOffset);

        // Window coordinates become container-relative margins: a source at (200, 300) in a
        // container at (0, 100) gives margins 200 and 200 minus offset.
        location[0] -= localOffset[0];
        location[1] -= localOffset[1];

        originalDragViewLP.width = sourceView.getLayoutParams().width;
        originalDragViewLP.height = sourceView.getLayoutParams().height;
        originalDragViewLP.leftMargin = location[0];
        originalDragViewLP.topMargin = location[1] - offset;
        originalDragViewLP.gravity = Gravity.TOP | Gravity.LEFT;
        dragView.setVisibility(View.VISIBLE);
        // Lay out again so the drag view appears at its new position
        container.requestLayout();
    }


    /**
     * Intercept all events while dragging
     */
    public final boolean intercept(MotionEvent motionEvent) {
        // ACTION_UP during a drag drops and returns false; every other event during a drag is
        // intercepted, so it reaches handleTouch through the layout's onTouchEvent.
        if (dragView != null && dragView.getVisibility() == View.VISIBLE && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            drop((int)motionEvent.getRawX(), (int)motionEvent.getRawY());
        } else if (dragView != null && dragView.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    public final boolean handleTouch(MotionEvent motionEvent) {
        if (dragView != null && dragView.getVisibility() == View.VISIBLE) {
            if (motionEvent.getAction() == (MotionEvent.ACTION_MOVE)) {
                // Handle the drag
                int x = (int)motionEvent.getX();
                int y = (int)motionEvent.getY();

                // Reposition the drag view
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dragView.getLayoutParams();
                int width = dragView.getWidth();
                int height = dragView.getHeight();

                // Centres the overlay on the finger, raised by offset: x 300 with width 100 gives
                // a left margin of 250.
                lp.leftMargin = x - (width / 2);
                lp.topMargin = y - (height / 2) - offset;
                container.requestLayout();
                return true;
            } else {
                // If it's anything other than a drag, then initiate a drop
                drop((int)motionEvent.getRawX(), (int)motionEvent.getRawY());
                return true;
            }
        }
        // False when no drag is in progress, so the touch is left unhandled.
        return false;
    }

    /**
     * Only reached while the overlay exists; the listener runs before sourceView is cleared so it
     * still gets the source, and hiding the overlay ends the drag so intercept stops claiming
     * events.
     */
    private void drop(int x, int y) {
        if (dropListener != null) {
            dropListener.onDrop(sourceView, x, y);
        }
        sourceView = null;
        // Hide the drag view
        dragView.setVisibility(View.GONE);
    }

}
