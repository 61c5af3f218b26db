// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper), not the real
// library: no registry here serves it. Only what the app calls: no touch handling.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Draws the crop window (view coordinates): the outside dimmed, a border and, when on, guidelines in thirds. */
public class CropOverlayView extends View {

    private final RectF cropWindowRect = new RectF();
    private CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
    private final Paint backgroundPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropOverlayView(Context context) {
        this(context, null);
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        backgroundPaint.setColor(0xB0000000);
        borderPaint.setColor(0xAAFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3 * density);
        guidelinePaint.setColor(0xAAFFFFFF);
        guidelinePaint.setStyle(Paint.Style.STROKE);
        guidelinePaint.setStrokeWidth(density);
    }

    public RectF getCropWindowRect() {
        return new RectF(cropWindowRect);
    }

    public void setCropWindowRect(RectF rect) {
        cropWindowRect.set(rect);
    }

    public void setGuidelines(CropImageView.Guidelines guidelines) {
        if (this.guidelines != guidelines) {
            this.guidelines = guidelines;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropWindowRect.isEmpty()) {
            return;
        }
        RectF r = cropWindowRect;
        canvas.drawRect(0, 0, getWidth(), r.top, backgroundPaint);
        canvas.drawRect(0, r.bottom, getWidth(), getHeight(), backgroundPaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, backgroundPaint);
        canvas.drawRect(r.right, r.top, getWidth(), r.bottom, backgroundPaint);
        // ON_TOUCH shows them only while the window is touched, which the stand-in does not handle
        if (guidelines == CropImageView.Guidelines.ON) {
            float thirdWidth = r.width() / 3;
            float thirdHeight = r.height() / 3;
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(r.left + thirdWidth * i, r.top, r.left + thirdWidth * i, r.bottom, guidelinePaint);
                canvas.drawLine(r.left, r.top + thirdHeight * i, r.right, r.top + thirdHeight * i, guidelinePaint);
            }
        }
        // Only the border is drawn here, with no corner handles on top of it; the library's own
        // CropOverlayView also draws those handles at the window's corners.
        canvas.drawRect(r, borderPaint);
    }
}
