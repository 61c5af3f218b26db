/*
 * A custom View that draws the tutor's shape and is placed by its pointer endpoint rather than its
 * top-left corner. Tween code, through TutorTweenAccessor, calls setPosX and setPosY, which shift
 * the view so the pointer lands on the given point, request a redraw and report the pointer
 * position to the single registered listener. Each draw paints the path filled and then outlined.
 */
package com.beltenia.steptutorlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class Tutor extends View {

    // dimensions
    public int tutWidth;
    public int tutHeight;

    // X and Y offset of the pointer endpoint
    public float pointerOffsetX;
    /**
     * The pointer endpoint measured from the view's top-left; setPosX and setPosY subtract these
     * so the view moves while the endpoint stays on the requested point.
     */
    public float pointerOffsetY;

    // path data in SVG notation
    public String pathData = "m 276.12762,317.31612 c 99.75745,-28.58209 204.14377,-167.18953 270.8035,-99.09904 37.68906,38.49801 -5.49019,131.0419 -63.84319,147.21374 60.21652,28.27417 500.37717,-26.3047 491.51182,108.25648 -8.14761,123.6668 -253.92399,5.35086 -377.87577,29.34196 -9.09881,1.7611 -25.53097,-0.68337 -26.48679,8.34152 -4.23964,40.03017 110.51526,-0.7195 107.23394,59.77359 -4.2142,77.69077 -62.91604,63.44462 -69.18271,74.10607 25.37624,8.11709 28.91816,18.33596 24.40697,36.35267 -14.32225,57.19982 -38.92883,51.96601 -70.06236,61.34713 12.71219,7.59004 16.63827,4.88671 15.58765,18.49359 -4.46859,57.87274 -73.33648,81.8863 -124.1217,89.08427 C 351.94413,865.00688 271.93328,882.62836 162.70314,748.02181 94.127576,647.15513 9.2424706,566.25426 60.098022,467.14199 111.73263,376.64035 181.61656,343.76489 276.12762,317.31612 z";

    // shape of the tutor; nothing is drawn while it is null
    public Path path;

    private Path scratchPath;

    /**
     * Pointer endpoint position, kept apart from getX/getY, which hold the view's corner.
     */
    private float posX, posY;

    /**
     * Both are created in initPaints, which each constructor calls, so they are set once
     * construction ends.
     */
    public Paint fillPaint, strokePaint;

    // listener of position changes of tutor
    private TutorListener listener;

    /**
     * listener of position changes of tutor
     */
    public interface TutorListener {
        void onPositionChanged(float posX, float posY);
    }

    public Tutor(Context context) {
        super(context);
        initPaints();
    }

    public Tutor(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.argb(240, 0, 0, 0));

        scratchPath = new Path();
    }

    public float getPointerOffsetX() {
        return pointerOffsetX;
    }

    public float getPointerOffsetY() {
        return pointerOffsetY;
    }

    /**
     * With pointerOffsetX 30, setPosX(200) stores 200 and moves the view's left edge to 170. The
     * listener gets both coordinates, so moving X alone still reports the current Y.
     */
    public void setPosX(float x) {
        posX = x;
        setX(x - pointerOffsetX);
        invalidate();
        if (listener != null) {
            listener.onPositionChanged(posX, posY);
        }
    }

    /**
     * When a tween sets both axes, the listener is called twice, first with the new X and the old
     * Y.
     */
    public void setPosY(float y) {
        posY = y;
        setY(y - pointerOffsetY);
        invalidate();
        if (listener != null) {
            listener.onPositionChanged(posX, posY);
        }
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getTutWidth() {
        return tutWidth;
    }

    public float getTutHeight() {
        return tutHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (path == null) {
            Tutor.class.getSimpleName();
        } else {
            // Fill first, then stroke, so the outline is drawn on top of the filled shape.
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, strokePaint);
        }
    }

    public void setTutorListener(TutorListener listener) {
        this.listener = listener;
    }

}
