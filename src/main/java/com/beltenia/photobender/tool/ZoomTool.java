package com.beltenia.photobender.tool;

import com.beltenia.photobender.application.Grid;

/**
 * Changes nothing: apply and reset are empty, so size stays 0, and computeRadius always returns
 * 1.
 */
public class ZoomTool extends Tool
{
    public ZoomTool() {
        super("Zoom");
    }
    
    @Override
    public final void apply(final Grid grid, final Stroke stroke) {
    }
    
    @Override
    public final void reset() {
    }
    
    @Override
    public final float computeRadius(final int size) {
        return 1.0f;
    }
}
