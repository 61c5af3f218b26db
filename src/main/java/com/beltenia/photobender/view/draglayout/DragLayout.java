/*
 * A FrameLayout that hands touch handling to a DragController: it intercepts touches only when a
 * controller is set and asks for them, and passes every touch it handles itself to handleTouch.
 */
package com.beltenia.photobender.view.draglayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DragLayout extends FrameLayout {
    DragController controller;

    public DragLayout(Context context) {
        super(context);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (controller == null) {
            return false;
        }
        return controller.intercept(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // setDragController must have been called before touches reach this handler.
        return controller.handleTouch(ev);
    }

    public void setDragController(DragController controller){
        this.controller = controller;
    }

}
