/*
 * A size picker made of a width field, a height field, a seek bar and a percentage label, all
 * driven by the limits and step given to setLimits, which must run before the first edit, drag or
 * setScale. Typing in a field checks it against the range and step, can rewrite the other field in
 * the maxWidth:maxHeight ratio, and moves the seek bar from the width. Finishing an edit snaps the
 * value to a multiple of step and clamps it, and dragging the bar interpolates both dimensions
 * between their limits. Changes go to the SizeChangedListener with a validity flag, and
 * getResolution reads both fields back.
 */
package com.beltenia.photobender.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beltenia.photobender.R;
import com.beltenia.photobender.util.Size;

public class SizeView extends ConstraintLayout {

    /**
     * Called with false when a typed value is out of range or not a multiple of step, and with
     * true after a finished edit or a seek-bar drag; setScale and the reset after an unparsable
     * finished edit do not call it.
     */
    public interface SizeChangedListener {
        void onSizeChanged(boolean valid);
    }

    @BindView(R.id.etDlgWidth)
    protected CustomEditText etWidth;
    @BindView(R.id.etDlgHeight)
    protected CustomEditText etHeight;
    @BindView(R.id.txDlgScale)
    protected TextView txScale;
    @BindView(R.id.sbDlgScale)
    protected SeekBar sbScale;

    /**
     * Scratch Size filled by updateResolution from the seek bar or setScale; typed values never
     * reach it, so getResolution reads the fields instead.
     */
    private Size resolution = new Size();

    /**
     * Derived in setLimits: each range is max minus min, and maxScale = min(rangeWidth,
     * rangeHeight) / step + 1 becomes the seek bar maximum; widths 100..1000, heights 100..500 and
     * step 50 give ranges 900 and 400 and maxScale 400 / 50 + 1 = 9.
     */
    private int rangeWidth;
    private int rangeHeight;
    private int maxScale;

    private int minWidth;
    private int minHeight;
    private int maxWidth;
    private int maxHeight;
    private int step;

    /**
     * When true, editing one field rewrites the other in the maxWidth:maxHeight ratio; when false
     * the other field is read as it stands.
     */
    private boolean adjustDimension;

    /**
     * Null until set; every notification below checks for null first.
     */
    SizeChangedListener sizeChangedListener;

    public SizeView(Context context) {
        super(context);
        init(context);
    }

    public SizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SizeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The layout is inflated into this view with attachToRoot true before binding, because
     * ButterKnife looks the four children up by id; scaleListener is already set here because
     * field initializers run before the constructor body calls init.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.kr_view_size, this, true);
        ButterKnife.bind(this);

        sbScale.setOnSeekBarChangeListener(scaleListener);
        etWidth.setEditSessionListener(new CustomEditText.EditSessionListener() {
            @Override
            public void onTextEdited(EditText editText) {
                String inputWidth = editText.getText().toString();


                boolean valid = true;
                try {
                    // Empty text counts as 0, so it fails the range check instead of throwing;
                    // non-numeric text throws NumberFormatException, which is swallowed, so
                    // nothing is updated or reported.
                    int width = (inputWidth.isEmpty()) ? 0 : Integer.valueOf(inputWidth);
                    if (width < minWidth || width > maxWidth) {
                        editText.setError(getContext().getString(R.string.kr_dlg_valid_d_d, minWidth, maxWidth));
                        valid = false;
                    }
                    // Runs after the range check, so when both fail the divisibility message
                    // replaces the range message.
                    if (width % step != 0) {
                        editText.setError(getContext().getString(R.string.kr_dlg_not_divisible, step));
                        valid = false;
                    }

                    int adjustedHeight = 0;
                    if (adjustDimension) {
                        // The height keeps the ratio of the maximums and is then snapped and
                        // clamped: with maxWidth 1000, maxHeight 500, step 50 and width 437, 500 *
                        // 437 / 1000 = 218.5, and 218.5 / 50 rounds to 4, giving 200.
                        double rawAdjustHeight = (double) (maxHeight * width) / maxWidth;
                        adjustedHeight = (int)(Math.round(rawAdjustHeight / step) * step);
                        if (adjustedHeight < minHeight) {
                            adjustedHeight = minHeight;
                        }
                        if (adjustedHeight > maxHeight) {
                            adjustedHeight = maxHeight;
                        }
                        etHeight.setTextSilently(String.valueOf(adjustedHeight));
                    } else {
                        adjustedHeight = Integer.valueOf(etHeight.getText().toString());
                    }

                    // Only a valid width moves the bar and label; percent is the width's position
                    // in its range, e.g. (550 - 100) / 900 = 0.5.
                    if (valid) {
                        double percent = (double) (width - minWidth) / (double) rangeWidth;
                        applyScale(percent);
                    }
                    if (sizeChangedListener != null) {
                        sizeChangedListener.onSizeChanged(valid);
                    }
                } catch(NumberFormatException nfe) { }
            }

            @Override
            public void onEditFinished(EditText editText) {
                String input = editText.getText().toString();
                try {
                    // Empty or non-numeric text throws here and falls through to the reset in the
                    // catch block.
                    int inputWidth = Integer.valueOf(input);

                    // Snaps to the nearest multiple of step, then clamps: 437 with step 50 gives
                    // round(8.74) * 50 = 450, while 1030 snaps to 1050 and clamps to a maxWidth of
                    // 1000.
                    int adjustedWidth = (int) (Math.round((double) inputWidth / step) * step);
                    if (adjustedWidth < minWidth) {
                        adjustedWidth = minWidth;
                    }
                    if (adjustedWidth > maxWidth) {
                        adjustedWidth = maxWidth;
                    }

                    int adjustedHeight = 0;
                    // The height is recomputed only when snapping changed the width, and it is
                    // derived from the raw input rather than the snapped value.
                    if (adjustedWidth != inputWidth) {
                        editText.setText(String.valueOf(adjustedWidth));
                        if (adjustDimension) {
                            double rawAdjustHeight = (double) (maxHeight * inputWidth) / maxWidth;
                            adjustedHeight = (int) (Math.round(rawAdjustHeight / step) * step);
                            if (adjustedHeight < minHeight) {
                                adjustedHeight = minHeight;
                            }
                            if (adjustedHeight > maxHeight) {
                                adjustedHeight = maxHeight;
                            }
                            etHeight.setTextSilently(String.valueOf(adjustedHeight));
                        }
                    }

                    // 0 marks that no height was computed above, so the height text is read; if it
                    // is not a number the catch block resets both fields.
                    if (adjustedHeight == 0) {
                        adjustedHeight = Integer.parseInt(etHeight.getText().toString());
                    }

                    // The bar follows the snapped width even when the typed text was already
                    // valid.
                    double percent = (double)(adjustedWidth - minWidth)/(double)rangeWidth;
                    applyScale(percent);

                    // Clears any error left by onTextEdited and reports valid, since the width is
                    // now snapped and clamped.
                    editText.setError(null);
                    if (sizeChangedListener != null) {
                        sizeChangedListener.onSizeChanged(true);
                    }
                } catch (NumberFormatException nfe) {
                    // Reset for unparsable input: both fields go to their minimums and the bar to
                    // 0, with no listener call; the label then shows max(minWidth, minHeight) as a
                    // percentage of max(maxWidth, maxHeight).
                    etWidth.setTextSilently(Integer.toString(minWidth));
                    etHeight.setTextSilently(Integer.toString(minHeight));

                    double percent = 0;
                    sbScale.setProgress(0);
                    setPercentage(percent);
                    etWidth.setError(null);
                    etHeight.setError(null);
                }
            }
        });

        etHeight.setEditSessionListener(new CustomEditText.EditSessionListener() {
            @Override
            public void onTextEdited(EditText editText) {
                String inputHeight = editText.getText().toString();


                boolean valid = true;
                try {
                    // Mirrors the width handler with the roles swapped: empty text counts as 0 and
                    // non-numeric text is ignored.
                    int height = (inputHeight.isEmpty()) ? 0 : Integer.valueOf(inputHeight);
                    if (height > maxHeight || height < minHeight) {
                        editText.setError(getContext().getString(R.string.kr_dlg_valid_d_d, minHeight, maxHeight));
                        valid = false;
                    }
                    if (height % step != 0) {
                        editText.setError(getContext().getString(R.string.kr_dlg_not_divisible, step));
                        valid = false;
                    }

                    int adjustedWidth = 0;
                    if (adjustDimension) {
                        // Width from height in the maxWidth:maxHeight ratio: height 300 with
                        // maximums 1000 and 500 and step 50 gives 600.
                        double rawAdjustWidth = (double) (maxWidth * height) / maxHeight;
                        adjustedWidth = (int)(Math.round(rawAdjustWidth / step) * step);
                        if (adjustedWidth < minWidth) {
                            adjustedWidth = minWidth;
                        }
                        if (adjustedWidth > maxWidth) {
                            adjustedWidth = maxWidth;
                        }
                        etWidth.setTextSilently(String.valueOf(adjustedWidth));
                    } else {
                        adjustedWidth = Integer.valueOf(etWidth.getText().toString());
                    }

                    // The bar position comes from the width, not the height: either the recomputed
                    // width or the width field as typed.
                    if (valid) {
                        double percent = (double) (adjustedWidth - minWidth) / (double) rangeWidth;
                        applyScale(percent);
                    }
                    if (sizeChangedListener != null) {
                        sizeChangedListener.onSizeChanged(valid);
                    }
                } catch(NumberFormatException nfe) { }
            }

            @Override
            public void onEditFinished(EditText editText) {
                String input = editText.getText().toString();
                try {
                    int inputHeight = Integer.valueOf(input);

                    int adjustedHeight = (int) (Math.round((double) inputHeight / step) * step);
                    if (adjustedHeight < minHeight) {
                        adjustedHeight = minHeight;
                    }
                    if (adjustedHeight > maxHeight) {
                        adjustedHeight = maxHeight;
                    }

                    int adjustedWidth = 0;
                    // As for width, the other dimension is recomputed from the raw input only when
                    // snapping changed the height.
                    if (adjustedHeight != inputHeight) {
                        editText.setText(String.valueOf(adjustedHeight));
                        if (adjustDimension) {
                            double rawAdjustWidth = (double) (maxWidth * inputHeight) / maxHeight;
                            adjustedWidth = (int)(Math.round(rawAdjustWidth / step) * step);
                            if (adjustedWidth < minWidth) {
                                adjustedWidth = minWidth;
                            }
                            if (adjustedWidth > maxWidth) {
                                adjustedWidth = maxWidth;
                            }
                            etWidth.setTextSilently(String.valueOf(adjustedWidth));
                        }
                    }

                    // When no width was recomputed, the width field supplies the bar position.
                    if (adjustedWidth == 0) {
                        adjustedWidth = Integer.parseInt(etWidth.getText().toString());
                    }

                    double percent = (double)(adjustedWidth - minWidth)/(double)rangeWidth;
                    applyScale(percent);
                    editText.setError(null);
                    if (sizeChangedListener != null) {
                        sizeChangedListener.onSizeChanged(true);
                    }
                } catch (NumberFormatException nfe) {
                    // Same reset as in the width handler.
                    etWidth.setTextSilently(Integer.toString(minWidth));
                    etHeight.setTextSilently(Integer.toString(minHeight));

                    double percent = 0;
                    sbScale.setProgress(0);
                    setPercentage(percent);
                    etWidth.setError(null);
                    etHeight.setError(null);
                }
            }
        });
    }

    SeekBar.OnSeekBarChangeListener scaleListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Changes made from code, such as setProgress in applyScale, arrive with fromUser
            // false and are ignored, so they don't overwrite the fields being typed in.
            if (!fromUser) {
                return;
            }

            // The factor runs from 0 to 1, e.g. progress 3 of max 9 is 0.333; updateResolution
            // turns it into both dimensions before the fields and label are rewritten.
            double factor = (double)progress/seekBar.getMax();
            updateResolution(factor, resolution);

            setEditTextSize(resolution);
            setPercentage(factor);

            // A drag reports valid without further checks.
            if (sizeChangedListener != null) {
                sizeChangedListener.onSizeChanged(true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * 	precondition: minWidth, minHeight, maxWidth, maxHeight, and step are set.
     *
     *  given a scale factor, this updates the stored resolution,
     *  interpolating between the minimum and maximum size and
     *  rounding each dimension to a multiple of step.
     */
    private void updateResolution(double factor, Size resolution) {
        // Linear interpolation: factor 0.5 with widths 100..1000 gives 550, and 550 / 50 = 11
        // keeps it at 550 for step 50.
        double width = minWidth * (1 - factor) + maxWidth * factor;
        double height = minHeight * (1 - factor) + maxHeight * factor;
        int freezeWidth = (int)(Math.round(width / step) * step);
        int freezeHeight = (int)(Math.round(height / step) * step);
        resolution.width = freezeWidth;
        resolution.height = freezeHeight;
    }

    private void applyScale(double factor) {
        setProgress(factor);
        setPercentage(factor);
    }

    private void setProgress(double factor) {
        // Progress is truncated: factor 0.5 with max 9 gives 4.
        int progress = (int)(sbScale.getMax() * factor);
        sbScale.setProgress(progress);
    }

    private void setPercentage(double factor) {
        // Maps the factor onto the larger dimension: ranges 900 and 400, minimums 100, maximums
        // 1000 and 500 give (900 * 0.5 + 100) / 1000 = 0.55, shown as 55%; the percentage is
        // truncated to an integer.
        factor = ((double)(Math.max(rangeWidth, rangeHeight) * factor + Math.max(minWidth, minHeight))/Math.max(maxWidth, maxHeight));
        String percentText = Integer.toString((int)(factor*100)) + "%";
        txScale.setText(percentText);
    }

    private void setEditTextSize(Size resolution) {
        int freezeWidth = resolution.width;
        int freezeHeight = resolution.height;
        setSizeText(freezeWidth, freezeHeight);
    }

    /**
     * Set both edit texts and clear any error shown on them.
     */
    private void setSizeText(int width, int height) {
        etWidth.setTextSilently(Integer.toString(width));
        etHeight.setTextSilently(Integer.toString(height));

        etWidth.setError(null);
        etHeight.setError(null);
    }

    public Size getResolution() {
        // Reads the fields, not the resolution field, and throws NumberFormatException if either
        // holds no integer, e.g. while a field is empty.
        return new Size(Integer.parseInt(etWidth.getText().toString()), Integer.parseInt(etHeight.getText().toString()));
    }

    /**
     * Must be called before any edit, drag or setScale, since the handlers all use step and the
     * ranges; a step of 0 makes the integer division below throw ArithmeticException.
     */
    public final void setLimits(int minWidth, int minHeight, int maxWidth, int maxHeight, int step) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.step = step;

        this.rangeWidth = this.maxWidth - this.minWidth;
        this.rangeHeight = this.maxHeight - this.minHeight;
        this.maxScale = Math.min(this.rangeWidth, this.rangeHeight) / this.step + 1;

        this.sbScale.setMax(this.maxScale);
    }

    /**
     * Expects a factor from 0 to 1; fills resolution, writes both fields and clears their errors,
     * then moves the bar and label, without notifying the listener.
     */
    public void setScale(double scale) {
        updateResolution(scale, this.resolution);
        setSizeText(resolution.width, resolution.height);
        applyScale(scale);
    }

    /**
     * When enabled, the width is adjusted proportionally when the height changes, and vice versa.
     */
    public void setAdjustDimension(boolean adjust) {
        adjustDimension = adjust;
    }

    /**
     * Passing null stops notifications.
     */
    public void setOnSizeChangedListener(SizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }
}
