/*
 * Renders the photo mesh to the screen and runs queued offscreen captures on the GL thread. Other
 * threads queue a capture with setPendingFrame. Each onDrawFrame either draws one screen frame
 * with an orthographic view fitted to the surface ratio around centerX, centerY and zoom, or
 * spends the whole call looping through a queued capture's frames and reports the outcome to its
 * CaptureListener. onSurfaceCreated builds the GlQuad's program and handles, and draws depend on
 * it. onSurfaceChanged records the surface size used by the screen viewport.
 */
package com.beltenia.photobender.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.beltenia.photobender.PhotoBenderSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings("deprecation")
public class SceneRenderer implements GLSurfaceView.Renderer {

	protected Context context;
	protected PhotoBenderSurfaceView owner;
	public interface FrameListener {
		public void onFrameStart();
		public void onFrameDrawn(final SceneRenderer renderer, boolean success);
	}
	public FrameListener listener;
	protected GlQuad glProgram;

	/**
	 * Set from outside to cancel a running capture; cleared when each capture starts and checked
	 * after each written frame.
	 */
	public boolean abort;

	protected float[] viewMatrix = new float[16];
	protected float[] projectionMatrix = new float[16];
	protected float[] mvpMatrix = new float[16];

	protected float viewLeft, viewBottom, viewWidth, viewHeight;
	public float centerX, centerY, zoom;
	private float contentWidth, contentHeight;

	private float bgRed = 32f / 256f, bgGreen = 32f / 256f, bgBlue = 32f / 256f;

	private int surfaceWidth, surfaceHeight;

	public SceneRenderer(final Context context, final PhotoBenderSurfaceView owner, final GlQuad program) {
		this.context = context;
		this.owner = owner;
		this.glProgram = program;
		zoom = 1f;
	}

	@Override
	public void onDrawFrame(final GL10 unused) {
		// While paused nothing runs, and a queued capture stays in pendingFrame for a later frame.
		if (PhotoBenderSurfaceView.paused[0]) return;

		// Takes the pending capture and clears it, so each capture runs on only one frame. The
		// lock of setPendingFrame keeps a capture queued in between from being cleared unrun.
		final FrameCapture capture;
		synchronized (this) {
			capture = pendingFrame;
			pendingFrame = null;
		}
		if (capture == null) {
			if (listener != null) listener.onFrameStart();

			// Targets the screen at full size again, in place of any framebuffer and viewport that
			// a capture set.
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);

			// Calculate the visible area based on the current zoom and center
			final float x = centerX;
			final float y = centerY;
			float w = contentWidth / zoom;
			float h = contentHeight / zoom;

			// Widens the shorter side so the view matches the surface ratio. Example: content 2x2
			// on 1080x1920 gives ratio 0.5625, so h = 2 / 0.5625 ≈ 3.56. Content of zero size, as
			// before setContentAspect, falls back to 2 units high.
			final float targetRatio = (float) surfaceWidth / surfaceHeight;
			if ((w <= 0) || (h <= 0)) {
				w = 2f * targetRatio;
				h = 2f;
			}
			else {
				final float ratio = w / h;
				if (ratio >= targetRatio)
					h = w / targetRatio;
				else
					w = h * targetRatio;
			}

			// Example: center (0.5, 0) with w 2 gives left -0.5 and right 1.5.
			final float left = -w / 2f + x;
			final float right = +w / 2f + x;
			final float bottom = -h / 2f + y;
			final float top = h / 2f + y;
			final float near = 2f;
			final float far = 5f;
			Matrix.orthoM(projectionMatrix, 0, left, right, bottom, top, near, far);
			viewLeft = left;
			viewBottom = bottom;
			viewWidth = w;
			viewHeight = h;

			Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
			final boolean success = drawScene();
			// The listener hears of a drawn frame only while a texture is set.
			if (listener != null && glProgram.texture != null) listener.onFrameDrawn(this, success);
			return;
		}

		final CaptureListener callback = capture.getListener();
		if (callback != null) callback.onStart(capture);

		boolean failed = false;

		abort = false;
		try {
			// A transparent clear gives every pixel the scene leaves uncovered an alpha of 0,
			// which a writeFrame can detect after reading the pixels back.
			GLES20.glClearColor(0f, 0f, 0f, 0f);
			capture.init();
			Matrix.multiplyMM(mvpMatrix, 0, capture.getProjection(), 0, viewMatrix, 0);
			// glReadPixels returns the bottom row first, so flipping Y makes the read-back bytes
			// start with the top of the image.
			Matrix.scaleM(mvpMatrix, 0, 1f, -1f, 1f); // "Flip" Y-axis.
			// Every frame of the capture is drawn inside this single call. The loop ends only when
			// isActive turns false, writeFrame fails or abort is seen.
			while (capture.isActive()) {
				final int framesDrawn = capture.getFramesDrawn();

				// Pass markers 0, 33 and 66 within each frame.
				notifyPass(callback, 0, framesDrawn);
				capture.drawTo(glProgram);

				notifyPass(callback, 33, framesDrawn);
				drawScene();

				notifyPass(callback, 66, framesDrawn);

				// writeFrame returning false ends the capture as a failure. Otherwise abort
				// cancels it with sequence 3.
				if (!capture.writeFrame()) {
					failed = true;
					break;
				}
				else if (abort) {
					capture.setSequence(3); // Cancelled.
					break;
				}
			}
		}
		catch (OutOfMemoryError e) {
			// Any other Exception below also fails the capture, but leaves the sequence unchanged.
			capture.setSequence(1); // Out of memory.
			failed = true;
		}
		catch (Exception e) {
			failed = true;
		}
		finally {
			GLES20.glClearColor(bgRed, bgGreen, bgBlue, 1f);
			capture.release();
			// Failure is checked first; then a capture that is no longer active counts as success,
			// and one still active, left by abort, counts as aborted. With no listener, finish is
			// called here instead.
			if (callback != null) {
				if (failed) callback.onFailure(capture);
				else if (!capture.isActive()) callback.onSuccess(capture);
				else callback.onAbort(capture);
			}
			else capture.finish();
		}
	}

	private boolean drawScene() {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		glProgram.mvpMatrix = mvpMatrix;
		// With no texture, only the clear happens and the frame counts as drawn.
		return glProgram.texture != null ? glProgram.draw() : true;
	}

	@Override
	public void onSurfaceCreated(GL10 arg0, EGLConfig arg1) {
		// The look-at below puts the eye at z 3 facing the origin. With near 2 and far 5, the
		// visible depth runs from z 1 to z -2, so the mesh at z 0 is drawn.
		GLES20.glClearColor(bgRed, bgGreen, bgBlue, 1f);
		// Set the camera position (View matrix)
		Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 3f, 0f, 0f, 0f, 0f, 1f, 0f);

		// Build the shader program of the quad.
		final GlQuad quad = glProgram;
		quad.program = GLES20.glCreateProgram();
		checkGlError("glCreateProgram");
		int vertexShader = GlQuad.compileShader(GLES20.GL_VERTEX_SHADER, "" + //
				"precision mediump float;" +
				"attribute vec4 aPosition;" +
				"attribute vec2 aTexCoord;" +
				"attribute vec4 aColor;" +
				"varying vec4 vColor;" +
				"varying vec2 vTexCoord;" +
				"uniform mat4 uMVPMatrix;" +
				"uniform int uOrient;" +
				"void main() {" +
				"  if(uOrient == 1) vTexCoord = vec2(aTexCoord.s, 1.0-aTexCoord.t); " +
				"  else if(uOrient == 3) vTexCoord = vec2(1.0 - aTexCoord.s, aTexCoord.t);" +
				"  else if(uOrient == 6) vTexCoord = vec2(1.0-aTexCoord.t, 1.0-aTexCoord.s);" +
				"  else if(uOrient == 8) vTexCoord = vec2(aTexCoord.t, aTexCoord.s);" +
				"  else vTexCoord = vec2(aTexCoord.s, 1.0-aTexCoord.t); " +
				"  vColor = vec4(aColor.r, aColor.g, aColor.b, 1.0); " +
				"  gl_Position = uMVPMatrix * aPosition;" +
				"}");
		int fragmentShader = GlQuad.compileShader(GLES20.GL_FRAGMENT_SHADER, "" + //
				"precision mediump float;" +
				"varying vec4 vColor;" +
				"uniform sampler2D uTexture;" +
				"varying vec2 vTexCoord;" +
				"void main() {" +
				"  gl_FragColor = vColor * texture2D(uTexture, vTexCoord);" +
				"}");
		GLES20.glAttachShader(quad.program, vertexShader);
		GLES20.glAttachShader(quad.program, fragmentShader);
		GLES20.glLinkProgram(quad.program);
		int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(quad.program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		// A link failure deletes the program and resets program to 0, so draw refuses to run, then
		// throws.
		if (linkStatus[0] == 0) {
			checkGlError("glLinkProgram");
			GLES20.glDeleteProgram(quad.program);
			quad.program = 0;
			throw new RuntimeException("Error creating GLES20 program.");
		}
		quad.mvpHandle = GLES20.glGetUniformLocation(quad.program, "uMVPMatrix");
		quad.positionHandle = GLES20.glGetAttribLocation(quad.program, "aPosition");
		checkGlError("aPosition");
		quad.texCoordHandle = GLES20.glGetAttribLocation(quad.program, "aTexCoord");
		checkGlError("aTexCoord");
		quad.colorHandle = GLES20.glGetAttribLocation(quad.program, "aColor");
		checkGlError("aColor");
		quad.textureHandle = GLES20.glGetUniformLocation(quad.program, "uTexture");
		checkGlError("uTexture");
		quad.orientHandle = GLES20.glGetUniformLocation(quad.program, "uOrient");
		checkGlError("uOrient");

		PhotoTexture texture = glProgram.texture;
		// A newly created surface brings a new GL context, so the texture is marked to upload
		// again on the next draw.
		if (texture != null) texture.needsUpload = false;

		// Pass the maximum texture size on to the surface view.
		final int[] size = { -1 };
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
		PhotoBenderSurfaceView.setMaxTextureSize(size[0]);
	}

	@Override
	public void onSurfaceChanged(GL10 arg0, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		// The size kept here sets the screen viewport and the target ratio for every later screen
		// frame.
		GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
		owner.screenWidth = surfaceWidth;
		owner.screenHeight = surfaceHeight;
	}

	private static void notifyPass(final CaptureListener callback, final int pass, final int framesDrawn) {
		if (callback != null) callback.onPass(pass, framesDrawn);
	}

	public final void setCenter(float centerX, float centerY) {
		this.centerX = centerX;
		this.centerY = centerY;
	}

	/**
	 * The aspect ratio is width to height, with the longer side fixed at 2. Example: 0.5
	 * gives 1x2, 2 gives 2x1.
	 */
	public final void setContentAspect(float aspectRatio) {
		// A ratio of 1 takes this branch and gives 2x2. Zero or negative ratios also land here and
		// give zero or negative width, which onDrawFrame treats as content not yet set.
		if (aspectRatio <= 1f) {
			contentHeight = 2f;
			contentWidth = contentHeight * aspectRatio;
		}
		else {
			contentWidth = 2f;
			contentHeight = contentWidth / aspectRatio;
		}
	}

	public final float getViewWidth() {
		return viewWidth;
	}

	public final float getViewHeight() {
		return viewHeight;
	}

	public final float getViewLeft() {
		return viewLeft;
	}

	public final float getViewBottom() {
		return viewBottom;
	}

	/**
	 * Discards queued GL errors until GL_NO_ERROR; op is not used, and no error ever stops the
	 * caller.
	 */
	public static void checkGlError(final String op) {
		// Drain all pending GL errors.
		while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
		}
	}

	public final GlQuad getProgram() {
		return glProgram;
	}

	private FrameCapture pendingFrame;

	/**
	 * Uses the same lock as onDrawFrame's take-and-clear. A second call before the next frame
	 * replaces the earlier capture, so that one never runs.
	 */
	public synchronized final void setPendingFrame(final FrameCapture frame) {
		pendingFrame = frame;
	}
}
