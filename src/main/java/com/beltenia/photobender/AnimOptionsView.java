/*
 * Gives a pop-up panel holding one seekbar for animation smoothness. Each constructor inflates the
 * same layout and binds it through initView. When the user drags the bar, its position is reported
 * to the registered listener as a fraction from 0 to 1. dismiss hides the panel, and canDismiss is
 * true only while it is visible.
 */
package com.beltenia.photobender;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beltenia.photobender.view.PopUpLayout;

public class AnimOptionsView extends ConstraintLayout implements PopUpLayout.Dismissible {
    @BindView(R.id.kr_anim_opt_seekbar)
    SeekBar smoothnessBar;

    /**
     * Null until setOnAnimOptionsListener is called. Changes made before then are dropped.
     */
    private AnimOptionsView.OnAnimOptionsListener listener;

    public interface OnAnimOptionsListener {
        void onSmoothnessChanged(double smoothness);
    }

    public AnimOptionsView(Context context) {
        super(context);
        initView(context);
    }

    public AnimOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AnimOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // With attachToRoot true, the layout's views become direct children of this view, and
        // binding must follow so smoothnessBar is found.
        LayoutInflater.from(context).inflate(R.layout.kr_fragment_anim_opt, this, true);
        ButterKnife.bind(this);
        // With a range of 100, each step is 0.01: progress 35 reports 0.35.
        smoothnessBar.setMax(100);
        smoothnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes set from code arrive with fromUser false and are not reported.
                if (fromUser) {
                    // Report the position as a fraction of the bar's range
                    double value = ((double)progress) / seekBar.getMax();
                    if (listener != null) {
                        listener.onSmoothnessChanged(value);
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public final void dismiss() {
        setVisibility(View.GONE);
    }

    @Override
    public final boolean canDismiss() {
        return getVisibility() == View.VISIBLE;
    }

    public void setOnAnimOptionsListener(OnAnimOptionsListener listener) {
        this.listener = listener;
    }
}
