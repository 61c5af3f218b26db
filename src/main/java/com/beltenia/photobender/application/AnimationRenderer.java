/*
 * Renders an animation one frame at a time for export: each drawTo call moves to the next frame,
 * poses the grid at that frame's animation time and loads its vertices into the quad. Subclasses
 * open the output in start. The renderer stays active only while frames remain.
 */
package com.beltenia.photobender.application;

import com.beltenia.photobender.render.FrameCapture;
import com.beltenia.photobender.render.GlQuad;

import java.io.File;

public abstract class AnimationRenderer extends FrameCapture {

    protected Animation animation;
    protected Grid grid;
    protected int frameIndex;
    protected int frameCount;
    protected boolean looping = false;
    protected double progress;

    public AnimationRenderer(Animation animation, Grid grid, int frameCount, int width,
                             int height, float left, float bottom,
                             float spanX, float spanY) {
        super(width, height, left, bottom, spanX, spanY);
        this.animation = animation;
        this.grid = grid;
        this.frameCount = frameCount;
        // Starts at -1 so the first drawTo renders frame 0.
        this.frameIndex = -1;

        this.setActive(animation.keyframes.size() > 0);
    }

    @Override public final void drawTo(GlQuad quad) {
        ++frameIndex;
        // Without looping, frames are spread over frameCount steps, so the last frame falls one
        // step short of the end. For example, duration 2 with 4 frames gives 0, 0.5, 1 and 1.5.
        this.progress = animation.getDuration() * frameIndex / frameCount;

        // With looping, frames are spread over frameCount - 1 steps, so the last frame lands
        // exactly on the duration: 0, 0.667, 1.333 and 2.
        if (looping) {
            if (frameIndex == frameCount - 1) {
                this.progress = animation.getDuration();
            } else
                this.progress = animation.getDuration() * frameIndex / (frameCount - 1);
        }

        animation.apply(grid, (float) this.progress);
        quad.setVertices(grid.vertices);
        // Goes inactive once the last frame has been drawn.
        this.setActive((frameIndex + 1) < frameCount);
    }

    @Override public final int getFrameCount() {
        return frameCount;
    }

    @Override public final int getFramesDrawn() {
        return frameIndex + 1;
    }

    public abstract boolean start(File outputFile);

}
