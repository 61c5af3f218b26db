/*
 * Pulls inner mesh vertices within radius of the stroke's pointer slightly towards it, in place,
 * each time apply runs. The radius follows size through computeRadius, from 0.1 at size 0 to 0.4
 * at size 99, and reset sets size 49. The same row-stepping loop as the other mesh tools skips the
 * border rows and columns.
 */
package com.beltenia.photobender.tool;

import com.beltenia.photobender.application.Grid;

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
    public final float computeRadius(final int size) {
        final float fraction = size / 99.0f;
        return 0.4f * fraction + 0.1f * (1.0f - fraction);
    }
    
    @Override
    public final void apply(final Grid grid, final Stroke stroke) {
        final float[] vertices = grid.vertices;
        final Point2 pointer = stroke.getPointer();
        for (int lastRowStart = grid.vertexIndex(0, grid.vertCol - 1), index = grid.vertexIndex(1, 1); index < lastRowStart; index += 10) {
            for (int j = 1; j < grid.vertRow - 1; ++j, index += 5) {
                final float vx = vertices[index + 0];
                final float vy = vertices[index + 1];
                final float dx = vx - pointer.x;
                final float dy = vy - pointer.y;
                final float dist = (float)Math.sqrt(dx * dx + dy * dy);
                // A vertex right under the pointer has no direction to move in and stays put.
                if (dist != 0 && !(dist > this.radius)) {
                    // Pull the vertex towards the pointer, more strongly near the center.
                    final float relDist = dist / this.radius;
                    // Each vertex keeps 98% of its distance at the pointer, rising to 100% at the
                    // radius: with radius 0.25, a vertex 0.125 away has relDist 0.5 and scale
                    // 0.99, and ends 0.12375 away.
                    final float scale = 0.02f * relDist + (1.0f - 0.02f);
                    final float newDist = scale * dist;
                    vertices[index + 0] = dx / dist * newDist + pointer.x;
                    vertices[index + 1] = dy / dist * newDist + pointer.y;
                }
            }
        }
    }
    
    @Override
    public final void setSize(final int size) {
        super.setSize(size);
        this.radius = this.computeRadius(size);
    }
}
