/*
 * Draws a stroked circle over the view's normal content and lets all touches pass through. Callers
 * place the circle with setCenter and setRadius, or turn on autoAdjust. autoAdjust centres the
 * circle horizontally and rests it on the bottom padding, using the view size recorded in
 * onSizeChanged. The colour, stroke width and autoAdjust come from XML attributes or from fixed
 * defaults in init.
 */
package com.beltenia.photobender.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.beltenia.photobender.R;

public class RingView extends View {

    private static final String TAG = RingView.class.getSimpleName();
    private Paint paint;
    private boolean visible;
    private boolean autoAdjust;
    private float centerX;
    private float centerY;
    private float radius;
    private float strokeWidth;
    private int ringColor;
    private int viewWidth;
    private int viewHeight;

    public RingView(Context context) {
        super(context);
        init(context, null);
    }

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Without attributes, the ring is white with a 3 px stroke and autoAdjust off. Indices 0 to 2
     * follow the order of R.styleable.RingView.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            autoAdjust = false;
            ringColor = Color.WHITE;
            strokeWidth = 3;
        } else {
            Resources.Theme theme = context.getTheme();
            TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.RingView, 0, 0);
            try {
                autoAdjust = a.getBoolean(R.styleable.RingView_autoAdjust, false);
                ringColor = a.getColor(R.styleable.RingView_ringColor, Color.WHITE);
                strokeWidth = a.getDimension(R.styleable.RingView_strokeWidth, 3);
            } finally {
                a.recycle();
            }
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(ringColor);
        // The view is not laid out yet, so these values are 0 until the setters are used; in the
        // layout editor the radius is set to 80 so that a ring shows.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        radius = Math.min(getWidth(), getHeight()) / 3;
        visible = true;
        if (isInEditMode()) {
            visible = true;
            radius = 80;
        }
    }

    public void setRingColor(int ringColor) {
        // Changes only the paint; the new colour appears on the next redraw.
        paint.setColor(ringColor);
    }

    public void setRingThickness(float t) {
        paint.setStrokeWidth(t);
    }

    public final void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
        // Redraws only while visible; a hidden ring picks up the new centre when it is shown
        // again, because setVisible always invalidates.
        if (visible) {
            invalidate();
        }
    }

    public void setRadius(float r) {
        radius = r;
        if (visible) {
            invalidate();
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        this.viewWidth = newWidth;
        this.viewHeight = newHeight;
    }

    /**
     * Drawing after super.draw puts the ring on top of the background and content.
     */
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (visible) {
            if (!autoAdjust) {
                canvas.drawCircle(centerX, centerY, radius, paint);
            } else {
                // The circle's bottom edge sits on the bottom padding: height 400, padding 20 and
                // radius 50 give a centre y of 330, so the circle reaches 380. Half of the stroke
                // extends past that.
                canvas.drawCircle(viewWidth / 2.0f, (viewHeight - getPaddingBottom()) - radius, radius, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always false, so touches go to the views beneath.
        return false;
    }

    public void setAutoAdjust(boolean autoA) {
        // No redraw is requested here; the change shows on the next redraw.
        autoAdjust = autoA;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }
}
