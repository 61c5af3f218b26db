package com.beltenia.photobender.tool;

import com.beltenia.photobender.application.Grid;
import com.beltenia.photobender.encoder.PackedColor;

/**
 * Around the pointer, blends vertices back toward their undistorted grid position and their color
 * toward white.
 */
public class UndoTool extends Tool
{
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
    public final float computeStrength(final int n) {
        final float n2 = n / 99.0f;
        return 0.4f * n2 + 0.1f * (1.0f - n2);
    }
    
    @Override
    public final void apply(final Grid grid, final Stroke stroke) {
        if (!this.restoreColor && !this.restorePosition) {
            return;
        }
        final float[] vertices = grid.vertices;
        final Point2 pointer = stroke.getPointer();
        // Vertex k of row i rests at (grid.x + k * n, grid.y + i * n2) and is stored at float
        // index (i * vertRow + k) * 5. This loop covers the border vertices too.
        final float n = grid.width / (grid.vertRow - 1);
        final float n2 = grid.height / (grid.vertCol - 1);
        for (int i = 0; i < grid.vertCol; ++i) {
            final float n3 = grid.y + i * n2;
            for (int j = i * grid.vertRow, k = 0; k < grid.vertRow; ++k) {
                final int n4 = (j + k) * 5;
                final float n5 = vertices[n4 + 0];
                final float n6 = vertices[n4 + 1];
                final float n7 = n5 - pointer.x;
                final float n8 = n6 - pointer.y;
                final float n9 = (float)Math.sqrt(n7 * n7 + n8 * n8);
                // limited is false after reset. Every vertex is then tested, and only the weight
                // limits the reach.
                if (!this.limited || !(n9 > this.radius)) {
                    final double n10 = n9 * this.sharpness;
                    // The weight is strength * 2^-(d * sharpness)^2. With 0.2 and 7 it is 0.2 at
                    // the pointer, 0.1 at d ≈ 0.143 and 0.0125 at d ≈ 0.286.
                    final double n11 = this.strength * Math.pow(2.0, n10 * -n10);
                    float n12 = (float)n11;
                    // Weights below 0.002 are skipped. Weights above 0.998 snap to 1, so the
                    // vertex lands exactly at rest; the default strength of 0.2 never reaches
                    // that.
                    if (!(n12 < 0.002f)) {
                        if (n12 > 0.998f) {
                            n12 = 1.0f;
                        }
                        final float n13 = 1.0f - n12;
                        // Blend towards the undistorted grid position.
                        if (this.restorePosition) {
                            vertices[n4 + 0] = n13 * vertices[n4 + 0] + n12 * (grid.x + k * n);
                            vertices[n4 + 1] = n13 * vertices[n4 + 1] + n12 * n3;
                        }
                        // Blend towards white.
                        if (this.restoreColor) {
                            PackedColor.floatToPacked(vertices[n4 + 2], this.tmpColor);
                            // Only red, green and blue are blended, and the int casts truncate.
                            this.tmpColor.red = (int)(255.0f * n12 + this.tmpColor.red * n13);
                            this.tmpColor.green = (int)(255.0f * n12 + this.tmpColor.green * n13);
                            this.tmpColor.blue = (int)(255.0f * n12 + this.tmpColor.blue * n13);
                            vertices[n4 + 2] = PackedColor.packedToFloat(this.tmpColor);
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
        this.radius = this.computeStrength(size);
    }
}
