package com.beltenia.photobender.tool;

import com.beltenia.photobender.application.Grid;

/**
 * Pulls inner vertices within the radius toward the pointer.
 */
public class ShrinkTool extends Tool
{
    protected float radius;
    protected double amount;
    
    public ShrinkTool() {
        super("Shrink");
    }
    
    @Override
    public final void reset() {
        this.setSize(49);
        this.amount = 0.05;
    }
    
    @Override
    public final float computeStrength(final int n) {
        final float n2 = n / 99.0f;
        return 0.4f * n2 + 0.1f * (1.0f - n2);
    }
    
    @Override
    public final void apply(final Grid grid, final Stroke stroke) {
        final float[] vertices = grid.vertices;
        final Point2 pointer = stroke.getPointer();
        // Same inner-vertex walk as MoveTool, so border rows and columns never move.
        for (int i = grid.vertexIndex(0, grid.vertCol - 1), n = grid.vertexIndex(1, 1); n < i; n += 10) {
            for (int j = 1; j < grid.vertRow - 1; ++j, n += 5) {
                final float n2 = vertices[n + 0];
                final float n3 = vertices[n + 1];
                final float n4 = n2 - pointer.x;
                final float n5 = n3 - pointer.y;
                final float n6 = (float)Math.sqrt(n4 * n4 + n5 * n5);
                // A vertex right under the pointer has no direction to move in and stays put.
                if (n6 != 0 && !(n6 > this.radius)) {
                    // Pull the vertex towards the pointer, more strongly near the center.
                    final float n7 = n6 / this.radius;
                    // The distance scale runs from 0.98 at the pointer to 1 at the radius. With
                    // the default radius of about 0.248, a vertex 0.124 away ends up 0.1228 away.
                    final float n8 = 0.02f * n7 + (1.0f - 0.02f);
                    final float n9 = n8 * n6;
                    vertices[n + 0] = n4 / n6 * n9 + pointer.x;
                    vertices[n + 1] = n5 / n6 * n9 + pointer.y;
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
