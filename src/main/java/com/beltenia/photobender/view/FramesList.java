/*
 * Shows an add-frame button and a row of numbered frame buttons, and forwards their clicks to one
 * Listener. onFinishInflate must run before setFrames or indexOfFrame, because it looks up the
 * frame container and wires the add button. setFrames grows or trims the container to the wanted
 * count and marks the selection. The shared handlers report a frame by its current child index, so
 * the numbering and the index stay aligned while only setFrames changes the children.
 */
package com.beltenia.photobender.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.beltenia.photobender.R;

/**
 * The add-frame button (kr_framesList_add_frame) and one button per animation frame. The frame
 * buttons are the children of kr_framesList_frames_container, in frame order, numbered from 1.
 */
public class FramesList extends LinearLayout {

    public interface Listener {
        void onAddFrame();

        void onFrameSelected(int index);

        void onFrameLongClick(View frame, int index);
    }

    private ViewGroup framesContainer;

    private Listener listener;

    /**
     * One handler instance is shared by every frame button; it finds the tapped frame by its
     * position in the container instead of storing an index on each button.
     */
    private final OnClickListener frameClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onFrameSelected(framesContainer.indexOfChild(v));
            }
        }
    };

    private final OnLongClickListener frameLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                listener.onFrameLongClick(v, framesContainer.indexOfChild(v));
            }
            // Returns true only when a listener received the long press, so without a listener the
            // press is left unconsumed.
            return listener != null;
        }
    };

    public FramesList(Context context) {
        super(context);
    }

    public FramesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FramesList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        framesContainer = (ViewGroup) findViewById(R.id.kr_framesList_frames_container);
        findViewById(R.id.kr_framesList_add_frame).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAddFrame();
                }
            }
        });
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shows count frame buttons; the one at selected is marked selected.
     */
    public final void setFrames(int count, int selected) {
        // Trimming starts from the end, so the surviving buttons keep their labels; going from 5
        // buttons to 3 removes the buttons labelled 4 and 5.
        while (framesContainer.getChildCount() > count) {
            framesContainer.removeViewAt(framesContainer.getChildCount() - 1);
        }
        while (framesContainer.getChildCount() < count) {
            Button frame = new Button(getContext());
            // The label is the new button's 1-based position: with 2 children, the next button
            // reads 3.
            frame.setText(Integer.toString(framesContainer.getChildCount() + 1));
            frame.setBackgroundResource(R.drawable.kr_selector_button_bkg);
            frame.setOnClickListener(frameClickListener);
            frame.setOnLongClickListener(frameLongClickListener);
            framesContainer.addView(frame);
        }
        // The selection is reapplied to every button, so a selected value outside 0..count-1, such
        // as -1, leaves no button selected.
        for (int i = 0; i < count; i++) {
            framesContainer.getChildAt(i).setSelected(i == selected);
        }
    }

    /**
     * Index of the given frame button, or -1 when it is not one.
     */
    public final int indexOfFrame(View frame) {
        return framesContainer.indexOfChild(frame);
    }
}
