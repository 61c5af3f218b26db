/*
 * Eases vertices near the stroke's pointer back towards their undistorted lattice positions, their
 * colors towards white, or both, in place. The weight is strength × 2^(-(dist × sharpness)²), so
 * it peaks at the pointer and fades smoothly. With limited false, which reset sets, the radius
 * from computeRadius does not cut it off. Unlike the other mesh tools, it covers the border
 * vertices too. reset also sets sharpness 7, strength 0.2 and both restore flags.
 */
package com.beltenia.photobender.tool;

import com.beltenia.photobender.application.Grid;
import com.beltenia.photobender.encoder.PackedColor;

public class UndoTool extends Tool
{
    /**
     * When true, vertices farther than radius from the pointer are skipped; only reset assigns it.
     */
    protected boolean limited;
    protected float radius;
    protected double sharpness;
    protected double strength;
    protected boolean restoreColor;
    protected boolean restorePosition;
    private PackedColor tmpColor;
    
    public UndoTool() {
        super("Undo");
        this.tmpColor = new PackedColor(0, 0, 0, 0);
    }
    
    @Override
    public final void reset() {
        this.limited = false;
        this.setSize(49);
        this.sharpness = 7.0;
        this.strength = 0.2;
        this.restoreColor = true;
        this.restorePosition = true;
    }
    
    @Override
    public final float computeRadius(final int size) {
        final float fraction = size / 99.0f;
        return 0.4f * fraction + 0.1f * (1.0f - fraction);
    }
    
    @Override
    public final void apply(final Grid grid, final Stroke stroke) {
        // With both flags off there is nothing to restore, so the grid is left untouched.
        if (!this.restoreColor && !this.restorePosition) {
            return;
        }
        final float[] vertices = grid.vertices;
        final Point2 pointer = stroke.getPointer();
        // Vertex k of row i rests at (grid.x + k * cellWidth, grid.y + i * cellHeight) and is
        // stored at float index (i * vertRow + k) * 5. This loop covers the border vertices too.
        final float cellWidth = grid.width / (grid.vertRow - 1);
        final float cellHeight = grid.height / (grid.vertCol - 1);
        for (int i = 0; i < grid.vertCol; ++i) {
            final float restY = grid.y + i * cellHeight;
            for (int j = i * grid.vertRow, k = 0; k < grid.vertRow; ++k) {
                final int index = (j + k) * 5;
                final float vx = vertices[index + 0];
                final float vy = vertices[index + 1];
                final float dx = vx - pointer.x;
                final float dy = vy - pointer.y;
                final float dist = (float)Math.sqrt(dx * dx + dy * dy);
                if (!this.limited || !(dist > this.radius)) {
                    final double scaledDist = dist * this.sharpness;
                    // With sharpness 7 and strength 0.2, dist 0 gives 0.2, dist 0.1 gives 0.2 ×
                    // 2^-0.49 ≈ 0.142, and dist 0.3 gives 0.2 × 2^-4.41 ≈ 0.0094.
                    float weight = (float)(this.strength * Math.pow(2.0, scaledDist * -scaledDist));
                    // Weights under 0.002 leave the vertex alone, and weights over 0.998 snap to 1
                    // so the vertex lands exactly on its target.
                    if (!(weight < 0.002f)) {
                        if (weight > 0.998f) {
                            weight = 1.0f;
                        }
                        final float keep = 1.0f - weight;
                        // Blend towards the undistorted grid position.
                        if (this.restorePosition) {
                            vertices[index + 0] = keep * vertices[index + 0] + weight * (grid.x + k * cellWidth);
                            vertices[index + 1] = keep * vertices[index + 1] + weight * restY;
                        }
                        // Blend towards white.
                        if (this.restoreColor) {
                            PackedColor.floatToPacked(vertices[index + 2], this.tmpColor);
                            // Only red, green and blue are blended, and the int casts truncate the
                            // results.
                            this.tmpColor.red = (int)(255.0f * weight + this.tmpColor.red * keep);
                            this.tmpColor.green = (int)(255.0f * weight + this.tmpColor.green * keep);
                            this.tmpColor.blue = (int)(255.0f * weight + this.tmpColor.blue * keep);
                            vertices[index + 2] = PackedColor.packedToFloat(this.tmpColor);
                        }
                    }
                }
            }
        }
    }
    
    public final boolean isRestoreColor() {
        return this.restoreColor;
    }
    
    public final void setRestoreColor(final boolean restoreColor) {
        this.restoreColor = restoreColor;
    }
    
    public final boolean isRestorePosition() {
        return this.restorePosition;
    }
    
    public final void setRestorePosition(final boolean restorePosition) {
        this.restorePosition = restorePosition;
    }
    
    @Override
    public final void setSize(final int size) {
        super.setSize(size);
        this.radius = this.computeRadius(size);
    }
}
