/*
 * Drags the inner mesh vertices along the stroke's offset direction, and only while the stroke's
 * active flag is 1. A vertex's weight is a Gaussian of its signed distance across the drag line
 * through the origin, scaled by the offset length capped at strength. A quartic taper on its
 * distance along the drag limits motion to within radius plus that weight, and points leaving the
 * grid rectangle are pulled back along their line of motion. One apply edits a grid in place; the
 * other reads one grid and writes a second. Size changes only falloff; radius stays at the 0.2
 * reset sets.
 */
package com.beltenia.photobender.tool;

import com.beltenia.photobender.application.Grid;

public class MoveTool extends Tool
{
    protected float radius;
    /**
     * Width of the weight Gaussian, from computeFalloff; the weight drops to 1% of its peak at
     * this distance across the drag line.
     */
    protected float falloff;
    /**
     * Upper bound on the weight, and so on each vertex's step before clamping; reset sets 0.4.
     */
    protected float strength;
    /**
     * Stored and read only through isEnabled and setEnabled; apply does not consult it.
     */
    protected boolean enabled;
    
    public MoveTool() {
        super("Move");
    }
    
    @Override
    public final void reset() {
        this.radius = 0.2f;
        this.strength = 0.4f;
        this.enabled = false;
        this.setSize(49);
    }
    
    @Override
    public final float computeRadius(final int size) {
        // Two thirds of the falloff: size 49 gives 2 × 0.3 / 3 = 0.2, the radius reset sets.
        return 2.0f * computeFalloff(size) / 3.0f;
    }
    
    private static float computeFalloff(final int size) {
        float falloff;
        // Piecewise linear: 0.1 at size 0, 0.3 at size 49 and 0.7 at size 99; size 74 gives (74 -
        // 49) / 50 = 0.5 and a falloff of 0.5.
        if (size < 49) {
            final float fraction = size / 49.0f;
            falloff = 0.3f * fraction + 0.1f * (1.0f - fraction);
        }
        else {
            final float fraction = (size - 49) / 50.0f;
            falloff = 0.7f * fraction + (1.0f - fraction) * 0.3f;
        }
        return falloff;
    }
    
    @Override
    public final void apply(final Grid grid, final Stroke stroke) {
        // Nothing moves until the stroke has been updated; Stroke sets active to 1 in update.
        if (stroke.getActive() != 1) {
            return;
        }
        final float x = grid.x;
        final float y = grid.y;
        final float y2 = grid.y + grid.height;
        final float x2 = grid.x + grid.width;
        final Point2 offset = stroke.getOffset();
        final Point2 origin = stroke.getOrigin();
        final float length = offset.length();
        // A near-zero drag has no direction to normalize, so it is ignored.
        if (length < 1.0E-4f) {
            return;
        }
        final float dirX = offset.x / length;
        final float dirY = offset.y / length;
        // With strength 0.4, an offset of length 1 moves at most 0.4, while one of length 0.1
        // moves at most 0.1.
        final float step = (length > this.strength) ? this.strength : length;
        final float perpX = -dirY;
        // Chosen so exp(-(falloff × gaussScale)²) = 0.01: with falloff 0.3, gaussScale is √4.605 /
        // 0.3 ≈ 7.15, and a vertex 0.3 across the drag line gets 1% of step.
        final float gaussScale = (float)(Math.sqrt(-Math.log(0.01f)) / this.falloff);
        float dxPerDy;
        // dxPerDy is dx/dy and dyPerDx is dy/dx; they slide a clamped vertex back along the drag
        // direction. A near-zero divisor gives ±10000 instead, or 0 when the product is exactly
        // zero.
        if (Math.abs(dirY) > 1.0E-4f) {
            dxPerDy = dirX / dirY;
        }
        else {
            dxPerDy = 10000.0f * Math.signum(dirX * dirY);
        }
        float dyPerDx;
        if (Math.abs(dirX) > 1.0E-4f) {
            dyPerDx = dirY / dirX;
        }
        else {
            dyPerDx = 10000.0f * Math.signum(dirX * dirY);
        }
        final float[] vertices = grid.vertices;
        // Only inner vertices are moved; the border rows and columns stay fixed.
        for (int lastRowStart = grid.vertexIndex(0, grid.vertCol - 1), index = grid.vertexIndex(1, 1); index < lastRowStart; index += 10) {
            for (int j = 1; j < grid.vertRow - 1; ++j, index += 5) {
                final float vx = vertices[index + 0];
                final float vy = vertices[index + 1];
                // Signed distance across the drag line gives a Gaussian weight.
                final float across = (vx - origin.x) * perpX + (vy - origin.y) * dirX;
                final float scaledAcross = across * gaussScale;
                final float weight = (float)Math.exp(scaledAcross * -scaledAcross) * step;
                if (weight < 0.001) {
                    continue;
                }
                // This is the vertex's foot on the line through the origin perpendicular to the
                // drag. along is the distance from it along the drag.
                final float footX = origin.x + across * perpX;
                final float footY = origin.y + across * dirX;
                final float alongX = vx - footX;
                final float alongY = vy - footY;
                final float along = (float)Math.sqrt(alongX * alongX + alongY * alongY);
                // Reach grows with the weight, so vertices near the drag line are affected farther
                // ahead of and behind the origin; along is unsigned, so both sides move the same
                // way.
                final float reach = this.radius + weight;
                if (along >= reach) {
                    continue;
                }
                final float reachSq = reach * reach;
                final float quarticCoef = 3.0f / (reachSq * reachSq);
                final float cubicCoef = -4.0f / (reach * reachSq);
                final float alongCubed = along * along * along;
                // The same quartic as ColorTool's taper: 1 at along 0 and 0 at along = reach, with
                // zero slope at both ends; at along = reach / 2 the move is 0.6875 × weight.
                final float taper = 1.0f + (quarticCoef * along + cubicCoef) * alongCubed;
                float newX = vertices[index + 0] + dirX * weight * taper;
                float newY = vertices[index + 1] + dirY * weight * taper;
                // Clamp to the grid bounds along the drag direction.
                if (newX < x || newX > x2) {
                    if (newX < x) {
                        newX = x;
                    }
                    else {
                        newX = x2;
                    }
                    // newY is recomputed on the line through the original vertex with slope
                    // dyPerDx, so the clamped point stays on the drag direction; for a horizontal
                    // drag dyPerDx is 0 and newY stays vy.
                    newY = (newX - vx) * dyPerDx + vy;
                }
                if (newY > y2 || newY < y) {
                    if (newY > y2) {
                        newY = y2;
                    }
                    else {
                        newY = y;
                    }
                    // This runs after the x clamp, so when both bounds are crossed y ends on its
                    // bound and x is recomputed from it.
                    newX = (newY - vy) * dxPerDy + vx;
                }
                vertices[index + 0] = newX;
                vertices[index + 1] = newY;
            }
        }
    }
    
    /**
     * Reads positions from grid and writes them to grid2, with clamp bounds taken from grid2; an
     * inactive stroke leaves grid2 as it was. Both grids must share grid's vertRow and vertCol
     * layout, since every index is computed from grid. Only x and y are written for inner
     * vertices.
     */
    public final void apply(final Grid grid, final Grid grid2, final Stroke stroke) {
        if (stroke.getActive() != 1) {
            return;
        }
        final float x = grid2.x;
        final float y = grid2.y;
        final float y2 = grid2.y + grid2.height;
        final float x2 = grid2.x + grid2.width;
        final Point2 offset = stroke.getOffset();
        final Point2 origin = stroke.getOrigin();
        final float length = offset.length();
        if (length < 1.0E-4f) {
            // With no drag direction, grid's vertices go to grid2.setVertices as they are.
            grid2.setVertices(grid.vertices);
            return;
        }
        final float dirX = offset.x / length;
        final float dirY = offset.y / length;
        final float step = (length > this.strength) ? this.strength : length;
        final float perpX = -dirY;
        final float gaussScale = (float)(Math.sqrt(-Math.log(0.01f)) / this.falloff);
        float dxPerDy;
        if (Math.abs(dirY) > 1.0E-4f) {
            dxPerDy = dirX / dirY;
        }
        else {
            dxPerDy = 10000.0f * Math.signum(dirX * dirY);
        }
        float dyPerDx;
        if (Math.abs(dirX) > 1.0E-4f) {
            dyPerDx = dirY / dirX;
        }
        else {
            dyPerDx = 10000.0f * Math.signum(dirX * dirY);
        }
        final float[] vertices = grid.vertices;
        final float[] vertices2 = grid2.vertices;
        for (int lastRowStart = grid.vertexIndex(0, grid.vertCol - 1), index = grid.vertexIndex(1, 1); index < lastRowStart; index += 10) {
            for (int j = 1; j < grid.vertRow - 1; ++j, index += 5) {
                final float vx = vertices[index + 0];
                final float vy = vertices[index + 1];
                final float across = (vx - origin.x) * perpX + (vy - origin.y) * dirX;
                final float scaledAcross = across * gaussScale;
                final float weight = (float)Math.exp(scaledAcross * -scaledAcross) * step;
                // Unmoved vertices are still copied, so grid2 holds the whole result and not only
                // the moved points.
                if (weight < 0.001) {
                    vertices2[index + 0] = vertices[index + 0];
                    vertices2[index + 1] = vertices[index + 1];
                }
                else {
                    final float footX = origin.x + across * perpX;
                    final float footY = origin.y + across * dirX;
                    final float alongX = vx - footX;
                    final float alongY = vy - footY;
                    final float along = (float)Math.sqrt(alongX * alongX + alongY * alongY);
                    final float reach = this.radius + weight;
                    if (along >= reach) {
                        vertices2[index + 0] = vertices[index + 0];
                        vertices2[index + 1] = vertices[index + 1];
                    }
                    else {
                        final float reachSq = reach * reach;
                        final float quarticCoef = 3.0f / (reachSq * reachSq);
                        final float cubicCoef = -4.0f / (reach * reachSq);
                        final float alongCubed = along * along * along;
                        final float taper = 1.0f + (quarticCoef * along + cubicCoef) * alongCubed;
                        float newX = vertices[index + 0] + dirX * weight * taper;
                        float newY = vertices[index + 1] + dirY * weight * taper;
                        if (newX < x || newX > x2) {
                            if (newX < x) {
                                newX = x;
                            }
                            else {
                                newX = x2;
                            }
                            newY = (newX - vx) * dyPerDx + vy;
                        }
                        if (newY > y2 || newY < y) {
                            if (newY > y2) {
                                newY = y2;
                            }
                            else {
                                newY = y;
                            }
                            newX = (newY - vy) * dxPerDy + vx;
                        }
                        vertices2[index + 0] = newX;
                        vertices2[index + 1] = newY;
                    }
                }
            }
        }
        // Copy the unchanged border rows and columns.
        System.arraycopy(vertices, 0, vertices2, 0, grid.vertRow * 5);
        final int lastRowStart = grid.vertexIndex(0, grid.vertCol - 1);
        System.arraycopy(vertices, lastRowStart, vertices2, lastRowStart, grid.vertRow * 5);
        // firstColumn starts at index 0 and lastColumn at vertexIndex(vertRow - 1, 0). Both step
        // by rowStride, vertexIndex(0, 1), and only x and y are copied here.
        for (int rowStride = grid.vertexIndex(0, 1), firstColumn = 0, lastColumn = grid.vertexIndex(grid.vertRow - 1, 0); lastColumn < vertices.length; lastColumn += rowStride) {
            // firstColumn needs no bound of its own, since it always sits at the start of the row
            // whose end lastColumn marks.
            vertices2[firstColumn + 0] = vertices[firstColumn + 0];
            vertices2[firstColumn + 1] = vertices[firstColumn + 1];
            vertices2[lastColumn + 0] = vertices[lastColumn + 0];
            vertices2[lastColumn + 1] = vertices[lastColumn + 1];
            firstColumn += rowStride;
        }
    }
    
    public final boolean isEnabled() {
        return this.enabled;
    }
    
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    @Override
    public final void setSize(final int size) {
        super.setSize(size);
        // Tool.setSize rejects sizes outside 0 to 99 before falloff is changed.
        this.falloff = computeFalloff(size);
    }
}
