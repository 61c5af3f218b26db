/*
 * A mutable pair of float coordinates used by Stroke and the tools for pointer positions and
 * offsets; set and copyFrom overwrite both fields.
 */
package com.beltenia.photobender.tool;

public final class Point2
{
    public float x;
    public float y;
    
    public Point2()
    {
        this.x = 0.0f;
        this.y = 0.0f;
    }
    
    /**
     * The float sum of squares is rooted in double and cast back; (3, 4) gives 5.
     */
    public final float length() {
        return (float)Math.sqrt(this.x * this.x + this.y * this.y);
    }
    
    public final void copyFrom(final Point2 point2) {
        this.x = point2.x;
        this.y = point2.y;
    }
    
    public final void set(final float x, final float y) {
        this.x = x;
        this.y = y;
    }
    
    @Override
    public final boolean equals(final Object o) {
        final Point2 point2 = (Point2)o;
        return point2.x == this.x && point2.y == this.y;
    }
    
    @Override
    public final int hashCode() {
        return (int)(this.x + this.y);
    }
    
    @Override
    public final String toString() {
        return "[" + this.x + ", " + this.y + "]";
    }
}
