// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper), not the real
// library: no registry here serves it. Only what the app calls: no touch handling and no zoom.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows the bitmap turned by the rotation and fitted to the view, and holds the crop rectangle in
 * bitmap pixels. The overlay is the CropOverlayView child given in the layout (match_parent); it is
 * handed the crop rectangle in view coordinates whenever the rectangle, the rotation or the size
 * changes.
 */
public class CropImageView extends FrameLayout {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    private final Matrix imageMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    private int rotatedDegrees;
    /** Crop rectangle in bitmap pixels, before rotation. */
    private final RectF cropRect = new RectF();
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean fixedAspectRatio;
    /** Held only: the stand-in never zooms. */
    private boolean autoZoomEnabled = true;
    private CropOverlayView overlay;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The real CropImageView inflates its own overlay; here, without a CropOverlayView child,
        // no crop window is drawn and update only places the bitmap.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CropOverlayView) {
                overlay = (CropOverlayView) getChildAt(i);
            }
        }
        update();
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            if (fixedAspectRatio) {
                fitAspectRatio(cropRect);
            }
        }
        update();
    }

    public int getRotatedDegrees() {
        return rotatedDegrees;
    }

    public void setRotatedDegrees(int degrees) {
        rotatedDegrees = (degrees % 360 + 360) % 360;
        if (fixedAspectRatio && bitmap != null) {
            fitAspectRatio(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        }
        update();
    }

    /** Fixes the ratio of the crop window as shown (after rotation) and sets the crop to the largest centred rectangle. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        setFixedAspectRatio(true);
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        fixedAspectRatio = fixAspectRatio;
        if (fixAspectRatio && bitmap != null) {
            fitAspectRatio(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        }
        update();
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
    }

    /** Sets the crop rectangle in bitmap pixels, cut to the bitmap and, with a fixed ratio, fitted to it. */
    public void setCropRect(Rect rect) {
        if (bitmap == null || rect == null) {
            return;
        }
        RectF bounds = new RectF(rect);
        if (!bounds.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        if (fixedAspectRatio) {
            fitAspectRatio(bounds);
        } else {
            cropRect.set(bounds);
        }
        update();
    }

    /** The crop rectangle in bitmap pixels, or null while no bitmap is set. */
    public Rect getCropRect() {
        if (bitmap == null) {
            return null;
        }
        return new Rect(Math.round(cropRect.left), Math.round(cropRect.top), Math.round(cropRect.right),
                Math.round(cropRect.bottom));
    }

    /** Sets the crop to the largest rectangle of the fixed ratio centred in bounds (bitmap pixels). */
    private void fitAspectRatio(RectF bounds) {
        boolean turned = rotatedDegrees % 180 != 0;
        float ratioX = turned ? aspectRatioY : aspectRatioX;
        float ratioY = turned ? aspectRatioX : aspectRatioY;
        float width = bounds.width();
        float height = bounds.height();
        if (width * ratioY > height * ratioX) {
            width = height * ratioX / ratioY;
        } else {
            height = width * ratioY / ratioX;
        }
        float centerX = bounds.centerX();
        float centerY = bounds.centerY();
        cropRect.set(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    /** Turns and fits the bitmap to the view, and hands the overlay the crop window in view coordinates. */
    private void update() {
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            imageMatrix.reset();
            imageMatrix.postRotate(rotatedDegrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            RectF shown = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            imageMatrix.mapRect(shown);
            float scale = Math.min(getWidth() / shown.width(), getHeight() / shown.height());
            imageMatrix.postTranslate(-shown.left, -shown.top);
            imageMatrix.postScale(scale, scale);
            imageMatrix.postTranslate((getWidth() - shown.width() * scale) / 2, (getHeight() - shown.height() * scale) / 2);
            if (overlay != null) {
                RectF window = new RectF();
                imageMatrix.mapRect(window, cropRect);
                overlay.setCropWindowRect(window);
                overlay.invalidate();
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);
        }
    }
}
