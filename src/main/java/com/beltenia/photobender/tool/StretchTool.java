/*
 * Pushes inner mesh vertices within radius of the stroke's pointer slightly away from it, in
 * place, keeping each on its ray from the pointer. Size sets the radius through computeRadius, and
 * reset sets size 49. A moved vertex that would leave the grid rectangle is pulled back along its
 * ray to the crossed edge.
 */
package com.beltenia.photobender.tool;

import com.beltenia.photobender.application.Grid;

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
    public final float computeRadius(final int size) {
        final float fraction = size / 99.0f;
        return 0.4f * fraction + 0.1f * (1.0f - fraction);
    }
    
    @Override
    public final void apply(final Grid grid, final Stroke stroke) {
        final float x = grid.x;
        final float y = grid.y;
        final float y2 = grid.y + grid.height;
        final float x2 = grid.x + grid.width;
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
                    // Push the vertex away from the pointer in two small steps.
                    float passDist = dist;
                    // With k = 2 the update runs exactly twice, so the starting newDist of 1.0 is
                    // never used.
                    int k = 2;
                    float newDist = 1.0f;
                    while (k > 0) {
                        // Each pass shrinks the gap to the radius by a factor from 0.98 near the
                        // pointer to 1 at the radius, so a vertex at the radius stays put; with
                        // radius 0.25, a distance of 0.125 becomes 0.12625 and then about 0.1275.
                        newDist = this.radius - (this.radius - passDist) * (0.02f * (-passDist / this.radius + 1.0f) + 0.98f);
                        passDist = newDist;
                        --k;
                    }
                    // Same direction as before, now at distance newDist from the pointer.
                    float newX = dx / dist * newDist + pointer.x;
                    float newY = dy / dist * newDist + pointer.y;
                    if (newX < x || newX > x2) {
                        if (newX < x) {
                            newX = x;
                        }
                        else {
                            newX = x2;
                        }
                        // newY is recomputed on the ray from the pointer through the old position,
                        // so the direction from the pointer is kept.
                        newY = pointer.y + (newX - pointer.x) * dy / dx;
                    }
                    if (newY > y2 || newY < y) {
                        if (newY > y2) {
                            newY = y2;
                        }
                        else {
                            newY = y;
                        }
                        // The y clamp runs second, so when both bounds are crossed y ends on its
                        // bound and x is recomputed from it.
                        newX = pointer.x + (newY - pointer.y) * dx / dy;
                    }
                    vertices[index + 0] = newX;
                    vertices[index + 1] = newY;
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
