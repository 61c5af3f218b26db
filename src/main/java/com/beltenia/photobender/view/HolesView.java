/*
 * Fills the whole view with one paint. The paint is either the solid tutorial hole colour or a
 * radial gradient that leaves a transparent disc around a point, ringed by the target colour and a
 * darker shade of it. The setters only swap the paint; onDraw uses whichever was set last once a
 * redraw happens.
 */
package com.beltenia.photobender.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.beltenia.photobender.R;

public class HolesView extends View {
    private Paint paint;
    private int holeColor;

    public HolesView(Context context) {
        super(context);
        init(context);
    }

    public HolesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HolesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.holeColor = ContextCompat.getColor(context, R.color.kr_tutorial_hole_bg);
        setSolidPaint();
    }

    public final void setGradient(int x, int y, float radius, int targetColor) {
        int transparent = Color.argb(0, 0, 0, 0);
        float[] positions = new float[]{0.0f, 0.3f, 0.35000002f, 0.5f, 0.6f, 0.65f, 1.0f};
            // Each channel is divided by 3 and the hole colour's alpha is kept: (210, 90, 30)
            // becomes (70, 30, 10).
            int targetColorDarker = Color.argb(Color.alpha(this.holeColor),
                    Color.red(targetColor) / 3, Color.green(targetColor) / 3, Color.blue(targetColor) / 3);

            // The gradient radius is radius divided by 0.3, so the transparent stop at 0.3 ends
            // exactly at radius. Radius 60 gives 200: clear up to 60, target colour at 70, hole
            // colour from 100 to 120, the darker shade at 130, then hole colour from 200 outward
            // through CLAMP.
            RadialGradient grad = new RadialGradient((float) x, (float) y, radius / positions[1],
                new int[]{transparent, transparent, targetColor, this.holeColor, this.holeColor, targetColorDarker, this.holeColor},
                positions, Shader.TileMode.CLAMP);
        Paint newPaint = new Paint();
        newPaint.setShader(grad);
        this.paint = newPaint;
    }

    public final void setSolidPaint() {
        Paint newPaint = new Paint();
        newPaint.setColor(this.holeColor);
        this.paint = newPaint;
    }

    protected void onDraw(Canvas canvas) {
        canvas.drawPaint(this.paint);
    }
}
