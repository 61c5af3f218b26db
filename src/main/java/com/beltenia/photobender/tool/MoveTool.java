package com.beltenia.photobender.tool;

import com.beltenia.photobender.application.Grid;

/**
 * Drags inner grid vertices in the stroke direction. The weight is a Gaussian of the distance
 * across the drag line, times a smooth falloff along it.
 */
public class MoveTool extends Tool
{
    protected float radius;
    protected float falloff;
    protected float strength;
    protected boolean enabled;
    
    public MoveTool() {
        super("Move");
    }
    
    @Override
    public final void reset() {
        // radius and strength are set only here. setSize changes falloff alone.
        this.radius = 0.2f;
        this.strength = 0.4f;
        this.enabled = false;
        this.setSize(49);
    }
    
    @Override
    public final float computeStrength(final int n) {
        // Two thirds of computeFalloff, which gives 0.2 at the default size 49.
        return 2.0f * computeFalloff(n) / 3.0f;
    }
    
    /**
     * Piecewise linear, bending at 49: 0.1 at size 0, 0.3 at size 49, 0.7 at size 99.
     */
    private static float computeFalloff(final int n) {
        float n2;
        if (n < 49) {
            final float n3 = n / 49.0f;
            n2 = 0.3f * n3 + 0.1f * (1.0f - n3);
        }
        else {
            final float n4 = (n - 49) / 50.0f;
            n2 = 0.7f * n4 + (1.0f - n4) * 0.3f;
        }
        return n2;
    }
    
    @Override
    public final void apply(final Grid grid, final Stroke stroke) {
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
        // A drag shorter than 1e-4 does nothing, which also keeps the division by length below
        // away from zero.
        if (length < 1.0E-4f) {
            return;
        }
        final float x3 = offset.x / length;
        final float y3 = offset.y / length;
        // The step is capped at strength, 0.4 after reset, however far the pointer has moved.
        final float n = (length > this.strength) ? this.strength : length;
        final float n2 = -y3;
        // Scale so the Gaussian weight drops to 1% at a distance of falloff across the drag line.
        // sqrt(-ln 0.01) is about 2.146.
        final float n3 = (float)(Math.sqrt(-Math.log(0.009999999776482582)) / this.falloff);
        float n4;
        // n4 is dx/dy and n5 below is dy/dx; they slide a clamped vertex back along the drag
        // direction. A near-zero divisor gives ±10000 instead, or 0 when the product is exactly
        // zero.
        if (Math.abs(y3) > 1.0E-4f) {
            n4 = x3 / y3;
        }
        else {
            n4 = 10000.0f * Math.signum(x3 * y3);
        }
        float n5;
        if (Math.abs(x3) > 1.0E-4f) {
            n5 = y3 / x3;
        }
        else {
            n5 = 10000.0f * Math.signum(x3 * y3);
        }
        final float[] vertices = grid.vertices;
        // Only inner vertices are moved; the border rows and columns stay fixed.
        for (int i = grid.vertexIndex(0, grid.vertCol - 1), n6 = grid.vertexIndex(1, 1); n6 < i; n6 += 10) {
            // After each row the index jumps 10 floats, skipping the last vertex of this row and
            // the first of the next.
            for (int j = 1; j < grid.vertRow - 1; ++j, n6 += 5) {
                final float n7 = vertices[n6 + 0];
                final float n8 = vertices[n6 + 1];
                // Signed distance across the drag line gives a Gaussian weight.
                final float n9 = (n7 - origin.x) * n2 + (n8 - origin.y) * x3;
                final float n10 = n9 * n3;
                final float n11 = (float)Math.exp(n10 * -n10) * n;
                if (n11 < 0.001) {
                    continue;
                }
                // This is the vertex's foot on the line through the origin perpendicular to the
                // drag. n16 is the distance from it along the drag.
                final float n12 = origin.x + n9 * n2;
                final float n13 = origin.y + n9 * x3;
                final float n14 = n7 - n12;
                final float n15 = n8 - n13;
                final float n16 = (float)Math.sqrt(n14 * n14 + n15 * n15);
                // The reach along the drag grows with the weight. With radius 0.2 and full weight
                // 0.4 it is 0.6.
                final float n17 = this.radius + n11;
                if (n16 >= n17) {
                    continue;
                }
                final float n18 = n17 * n17;
                final float n19 = 3.0f / (n18 * n18);
                final float n20 = -4.0f / (n17 * n18);
                final float n21 = n16 * n16 * n16;
                // Same smooth polynomial as ColorTool: 1 on the perpendicular line and 0 at the
                // reach.
                final float n22 = 1.0f + (n19 * n16 + n20) * n21;
                float n23 = vertices[n6 + 0] + x3 * n11 * n22;
                float n24 = vertices[n6 + 1] + y3 * n11 * n22;
                // Clamp to the grid bounds along the drag direction.
                if (n23 < x || n23 > x2) {
                    if (n23 < x) {
                        n23 = x;
                    }
                    else {
                        n23 = x2;
                    }
                    // y is recomputed on the drag direction through the original position, so a
                    // clamped vertex stays on its path. The y test below then checks this new
                    // value.
                    n24 = (n23 - n7) * n5 + n8;
                }
                if (n24 > y2 || n24 < y) {
                    if (n24 > y2) {
                        n24 = y2;
                    }
                    else {
                        n24 = y;
                    }
                    n23 = (n24 - n8) * n4 + n7;
                }
                vertices[n6 + 0] = n23;
                vertices[n6 + 1] = n24;
            }
        }
    }
    
    /**
     * Reads from grid and writes grid2, clamping to grid2's bounds. Indices come from grid, so
     * grid2.vertices needs the same layout. For inner vertices only x and y are written; their
     * other floats in grid2 stay as they were.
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
            // With no drag, grid2 simply takes grid's vertices.
            grid2.setVertices(grid.vertices);
            return;
        }
        final float x3 = offset.x / length;
        final float y3 = offset.y / length;
        final float n = (length > this.strength) ? this.strength : length;
        final float n2 = -y3;
        final float n3 = (float)(Math.sqrt(-Math.log(0.009999999776482582)) / this.falloff);
        float n4;
        if (Math.abs(y3) > 1.0E-4f) {
            n4 = x3 / y3;
        }
        else {
            n4 = 10000.0f * Math.signum(x3 * y3);
        }
        float n5;
        if (Math.abs(x3) > 1.0E-4f) {
            n5 = y3 / x3;
        }
        else {
            n5 = 10000.0f * Math.signum(x3 * y3);
        }
        final float[] vertices = grid.vertices;
        final float[] vertices2 = grid2.vertices;
        for (int i = grid.vertexIndex(0, grid.vertCol - 1), n6 = grid.vertexIndex(1, 1); n6 < i; n6 += 10) {
            for (int j = 1; j < grid.vertRow - 1; ++j, n6 += 5) {
                final float n7 = vertices[n6 + 0];
                final float n8 = vertices[n6 + 1];
                final float n9 = (n7 - origin.x) * n2 + (n8 - origin.y) * x3;
                final float n10 = n9 * n3;
                final float n11 = (float)Math.exp(n10 * -n10) * n;
                if (n11 < 0.001) {
                    // Unlike the one-grid apply, unmoved vertices are copied so grid2 holds the
                    // full result.
                    vertices2[n6 + 0] = vertices[n6 + 0];
                    vertices2[n6 + 1] = vertices[n6 + 1];
                }
                else {
                    final float n12 = origin.x + n9 * n2;
                    final float n13 = origin.y + n9 * x3;
                    final float n14 = n7 - n12;
                    final float n15 = n8 - n13;
                    final float n16 = (float)Math.sqrt(n14 * n14 + n15 * n15);
                    final float n17 = this.radius + n11;
                    if (n16 >= n17) {
                        vertices2[n6 + 0] = vertices[n6 + 0];
                        vertices2[n6 + 1] = vertices[n6 + 1];
                    }
                    else {
                        final float n18 = n17 * n17;
                        final float n19 = 3.0f / (n18 * n18);
                        final float n20 = -4.0f / (n17 * n18);
                        final float n21 = n16 * n16 * n16;
                        final float n22 = 1.0f + (n19 * n16 + n20) * n21;
                        float n23 = vertices[n6 + 0] + x3 * n11 * n22;
                        float n24 = vertices[n6 + 1] + y3 * n11 * n22;
                        if (n23 < x || n23 > x2) {
                            if (n23 < x) {
                                n23 = x;
                            }
                            else {
                                n23 = x2;
                            }
                            n24 = (n23 - n7) * n5 + n8;
                        }
                        if (n24 > y2 || n24 < y) {
                            if (n24 > y2) {
                                n24 = y2;
                            }
                            else {
                                n24 = y;
                            }
                            n23 = (n24 - n8) * n4 + n7;
                        }
                        vertices2[n6 + 0] = n23;
                        vertices2[n6 + 1] = n24;
                    }
                }
            }
        }
        // Copy the unchanged border rows and columns.
        System.arraycopy(vertices, 0, vertices2, 0, grid.vertRow * 5);
        final int n25 = grid.vertexIndex(0, grid.vertCol - 1);
        System.arraycopy(vertices, n25, vertices2, n25, grid.vertRow * 5);
        // l starts at index 0 and n26 at vertexIndex(vertRow - 1, 0). Both step by vertexIndex(0,
        // 1), and only x and y are copied here.
        for (int k = grid.vertexIndex(0, 1), l = 0, n26 = grid.vertexIndex(grid.vertRow - 1, 0); n26 < vertices.length; n26 += k) {
            vertices2[l + 0] = vertices[l + 0];
            vertices2[l + 1] = vertices[l + 1];
            vertices2[n26 + 0] = vertices[n26 + 0];
            vertices2[n26 + 1] = vertices[n26 + 1];
            l += k;
        }
    }
    
    public final boolean isEnabled() {
        return this.enabled;
    }
    
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    @Override
    public final void setSize(final int n) {
        super.setSize(n);
        // falloff is the distance across the drag line at which the weight falls to 1%.
        this.falloff = computeFalloff(n);
    }
}
