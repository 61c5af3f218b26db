/*
 * Tints mesh vertices near the stroke's pointer towards a chosen color, covering every vertex
 * including the border. Size picks the radius through computeRadius, and setSize keeps the two in
 * step. reset, which Tool's constructor runs, sets size 49 and a strength of 0.04. apply mixes
 * each vertex's packed color float in grid.vertices in place, by strength times a taper over
 * distance.
 */
package com.beltenia.photobender.tool;

import com.beltenia.photobender.application.Grid;
import com.beltenia.photobender.encoder.PackedColor;

public class ColorTool extends Tool
{
    public static final PackedColor DEFAULT_COLOR;
    protected PackedColor color;
    protected float radius;
    protected double strength;
    protected double decay;
    protected double falloff;
    private PackedColor tmpColor;
    
    public ColorTool() {
        super("Color");
        this.decay = 0.009;
        this.tmpColor = new PackedColor(0, 0, 0, 0);
    }
    
    @Override
    public final void reset() {
        this.setSize(49);
        this.strength = 0.04;
        // This stores the DEFAULT_COLOR object itself, not a copy, until setColor replaces it.
        this.color = ColorTool.DEFAULT_COLOR;
    }
    
    @Override
    public final float computeRadius(final int size) {
        // Linear in size, from 0.1 at size 0 to 0.4 at size 99; size 49 gives 49/99 ≈ 0.495 and a
        // radius of about 0.248.
        final float fraction = size / 99.0f;
        return 0.4f * fraction + 0.1f * (1.0f - fraction);
    }
    
    @Override
    public final void apply(final Grid grid, final Stroke stroke) {
        final float[] vertices = grid.vertices;
        final Point2 pointer = stroke.getPointer();
        final float radiusSq = this.radius * this.radius;
        final float quarticCoef = 3.0f / (radiusSq * radiusSq);
        final float cubicCoef = -4.0f / (this.radius * radiusSq);
        // Each vertex takes 5 floats: x, y, packed color and two more.
        for (int i = 0; i < vertices.length; i += 5) {
            final float vx = vertices[i + 0];
            final float vy = vertices[i + 1];
            final float dx = vx - pointer.x;
            final float dy = vy - pointer.y;
            // A cheap per-axis test drops most far vertices before the square root is taken.
            if (!(Math.abs(dx) > this.radius) && !(Math.abs(dy) > this.radius)) {
                final float dist = (float)Math.sqrt(dx * dx + dy * dy);
                if (!(dist > this.radius)) {
                    // Smooth falloff: 1 at the pointer, 0 at the radius.
                    final float taper = (quarticCoef * dist + cubicCoef) * (dist * dist * dist) + 1.0f;
                    // The taper's slope is zero at both ends; at half the radius it is 3/16 - 4/8
                    // + 1 = 0.6875, so with strength 0.04 the blend is 0.0275.
                    final float blend = (float)(this.strength * taper);
                    // tmpColor is one scratch object refilled for each vertex; only red, green and
                    // blue are rewritten, and the int casts truncate the mixed values.
                    PackedColor.floatToPacked(vertices[i + 2], this.tmpColor);
                    this.tmpColor.red = (int)(this.color.red * blend + this.tmpColor.red * (1.0f - blend));
                    this.tmpColor.green = (int)(this.color.green * blend + this.tmpColor.green * (1.0f - blend));
                    this.tmpColor.blue = (int)(this.color.blue * blend + this.tmpColor.blue * (1.0f - blend));
                    vertices[i + 2] = PackedColor.packedToFloat(this.tmpColor);
                }
            }
        }
    }
    
    public final void setColor(final PackedColor color) {
        this.color = color;
    }
    
    public final PackedColor getColor() {
        return this.color;
    }
    
    @Override
    public final void setSize(final int size) {
        super.setSize(size);
        this.radius = this.computeRadius(size);
        this.falloff = Math.sqrt(-Math.log(this.decay)) / this.radius;
    }
    
    static {
        DEFAULT_COLOR = new PackedColor(94, 0, 0, 255);
    }
}
