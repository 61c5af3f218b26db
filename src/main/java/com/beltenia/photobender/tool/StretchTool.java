package com.beltenia.photobender.tool;

import com.beltenia.photobender.application.Grid;

/**
 * Pushes inner vertices within the radius away from the pointer, clamped to the grid bounds.
 */
public class StretchTool extends Tool
{
    protected float radius;
    protected double amount;
    
    public StretchTool() {
        super("Stretch");
    }
    
    @Override
    public final void reset() {
        this.setSize(49);
        this.amount = 0.5;
    }
    
    @Override
    public final float computeStrength(final int n) {
        final float n2 = n / 99.0f;
        return 0.4f * n2 + 0.1f * (1.0f - n2);
    }
    
    @Override
    public final void apply(final Grid grid, final Stroke stroke) {
        final float x = grid.x;
        final float y = grid.y;
        final float y2 = grid.y + grid.height;
        final float x2 = grid.x + grid.width;
        final float[] vertices = grid.vertices;
        final Point2 pointer = stroke.getPointer();
        for (int i = grid.vertexIndex(0, grid.vertCol - 1), n = grid.vertexIndex(1, 1); n < i; n += 10) {
            for (int j = 1; j < grid.vertRow - 1; ++j, n += 5) {
                final float n2 = vertices[n + 0];
                final float n3 = vertices[n + 1];
                final float n4 = n2 - pointer.x;
                final float n5 = n3 - pointer.y;
                final float n6 = (float)Math.sqrt(n4 * n4 + n5 * n5);
                // A vertex right under the pointer has no direction to move in and stays put.
                if (n6 != 0 && !(n6 > this.radius)) {
                    // Push the vertex away from the pointer in two small steps.
                    float n7 = n6;
                    int k = 2;
                    float n8 = 1.0f;
                    while (k > 0) {
                        // Each pass shrinks the gap to the radius by 2% at the pointer, down to 0%
                        // at the edge, so vertices never pass the radius. With r = 0.25, d = 0.125
                        // becomes about 0.1263, then 0.1275.
                        n8 = this.radius - (this.radius - n7) * (0.02f * (-n7 / this.radius + 1.0f) + 0.98f);
                        n7 = n8;
                        --k;
                    }
                    // Same direction as before, now at distance n8 from the pointer.
                    float n9 = n4 / n6 * n8 + pointer.x;
                    float n10 = n5 / n6 * n8 + pointer.y;
                    if (n9 < x || n9 > x2) {
                        if (n9 < x) {
                            n9 = x;
                        }
                        else {
                            n9 = x2;
                        }
                        // y follows the ray from the pointer through the old position, so a
                        // clamped vertex keeps its direction.
                        n10 = pointer.y + (n9 - pointer.x) * n5 / n4;
                    }
                    if (n10 > y2 || n10 < y) {
                        if (n10 > y2) {
                            n10 = y2;
                        }
                        else {
                            n10 = y;
                        }
                        n9 = pointer.x + (n10 - pointer.y) * n4 / n5;
                    }
                    vertices[n + 0] = n9;
                    vertices[n + 1] = n10;
                }
            }
        }
    }
    
    @Override
    public final void setSize(final int size) {
        super.setSize(size);
        this.radius = this.computeStrength(size);
    }
}
