/*
 * Dismisses pop-up children when the user touches the layout itself. A touch-down that reaches
 * onTouchEvent calls dismissChildren, which closes each child that implements Dismissible and
 * reports that it can be dismissed.
 */
package com.beltenia.photobender.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class PopUpLayout extends FrameLayout {
    public PopUpLayout(Context context) {
        super(context);
    }

    public PopUpLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopUpLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is handled. The gesture is consumed only if something was
        // dismissed; otherwise the touch is left to views underneath.
        if (MotionEventCompat.getActionMasked(event) != MotionEvent.ACTION_DOWN) {
            return false;
        }
        return dismissChildren();
    }

    public final boolean dismissChildren() {
        boolean dismissed = false;
        // Every child is checked, so several pop-ups can close on one touch; the result is true if
        // any of them closed.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if ((child instanceof Dismissible)) {
                Dismissible dismissible = (Dismissible) child;
                if (dismissible.canDismiss()) {
                    dismissible.dismiss();
                    dismissed = true;
                }
            }
        }
        return dismissed;
    }

    /**
     * canDismiss is asked first, and dismiss is only called when it returns true.
     */
    public interface Dismissible {
        void dismiss();

        boolean canDismiss();
    }
}
