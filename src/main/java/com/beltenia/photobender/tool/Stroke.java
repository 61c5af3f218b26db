/*
 * Holds one drag: the origin, the current pointer and the offset between them, each a Point2 owned
 * by the stroke and handed out by the getters themselves, not as copies. active starts at 0 and
 * update sets it to 1; no Stroke method sets it back.
 */
package com.beltenia.photobender.tool;

public final class Stroke
{
    protected Point2 pointer;
    protected Point2 origin;
    protected Point2 offset;
    protected int active;
    
    public Stroke()
    {
        this.pointer = new Point2();
        this.origin = new Point2();
        this.offset = new Point2();
        this.active = 0;
    }
    
    // Marks the stroke active and stores the offset from the origin to the pointer.
    public final void update(final Point2 originCoords, final float x, final float y) {
        this.active = 1;
        this.origin.set(originCoords.x, originCoords.y);
        this.pointer.set(x, y);
        this.offset.x = this.pointer.x - this.origin.x;
        this.offset.y = this.pointer.y - this.origin.y;
    }
    
    public final int getActive() {
        return this.active;
    }
    
    public final Point2 getPointer() {
        return this.pointer;
    }
    
    public final Point2 getOrigin() {
        return this.origin;
    }
    
    public final Point2 getOffset() {
        return this.offset;
    }
}
