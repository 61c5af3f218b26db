// Stand-in for the device's GL surface (not Android's GLSurfaceView thread): under Robolectric no GL
// thread runs. This shadow runs the renderer's surface-created and surface-changed callbacks with the
// view's size, runs queued events at once and draws a frame when a render is requested. GL calls
// themselves stay Robolectric's no-ops. robolectric.properties registers it for the start and the tests.
package com.beltenia.photobender.host;

import android.opengl.GLSurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class GlSurfaceStandIn extends ShadowSurfaceView {
    @RealObject private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private boolean created;
    private int width;
    private int height;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                requestRender();
            }
        });
    }

    /**
     * Ignored here: every requestRender draws at once, whereas GLSurfaceView in continuous mode
     * redraws without being asked.
     */
    @Implementation
    protected void setRenderMode(int renderMode) {}

    @Implementation
    protected void onPause() {}

    @Implementation
    protected void onResume() {}

    @Implementation
    protected void onAttachedToWindow() {}

    @Implementation
    protected void onDetachedFromWindow() {}

    /**
     * Runs r at once on the caller's thread, after creating the surface if the view has a size;
     * GLSurfaceView runs it later on its GL thread.
     */
    @Implementation
    protected void queueEvent(Runnable r) {
        surface();
        r.run();
    }

    @Implementation
    protected void requestRender() {
        if (surface()) {
            renderer.onDrawFrame(null);
        }
    }

    /** Creates the surface once and reports each new size; false while the view has no size. */
    private synchronized boolean surface() {
        if (renderer == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        if (!created) {
            created = true;
            renderer.onSurfaceCreated(null, null);
        }
        if (view.getWidth() != width || view.getHeight() != height) {
            width = view.getWidth();
            height = view.getHeight();
            renderer.onSurfaceChanged(null, width, height);
        }
        return true;
    }
}
