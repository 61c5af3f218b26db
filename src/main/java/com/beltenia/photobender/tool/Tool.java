/*
 * Base for named mesh tools with a size from 0 to 99. The constructor calls reset before a
 * subclass constructor's own body runs, so reset cannot rely on fields that body assigns.
 */
package com.beltenia.photobender.tool;

import com.beltenia.photobender.application.Grid;

public abstract class Tool
{
    protected String name;
    protected int size;
    
    public Tool(final String name) {
        this.name = name;
        this.reset();
    }
    
    public void setSize(final int size) {
        if (size > 99 || size < 0) {
            throw new IllegalArgumentException("Wrong size");
        }
        this.size = size;
    }
    
    public final int getSize() {
        return this.size;
    }
    
    public abstract float computeRadius(final int size);
    
    public abstract void reset();
    
    public abstract void apply(final Grid grid, final Stroke stroke);
}
