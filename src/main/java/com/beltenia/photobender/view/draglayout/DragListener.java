/*
 * Callbacks for the start and end of a drag on a DragLayout.
 */
package com.beltenia.photobender.view.draglayout;

public interface DragListener {
    void onDragStart(DragLayout container);
    void onDragEnd(DragLayout container);
}
