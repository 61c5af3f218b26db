/*
 * Base of an offscreen capture that SceneRenderer runs on the GL thread. init creates a
 * texture-backed framebuffer of width x height and leaves it bound. The renderer then loops while
 * isActive, calling drawTo and writeFrame on each pass, and release frees the GL objects and pixel
 * buffers. Subclasses own the active flag through setActive and read pixels into pixelBytes. The
 * projection fixed here replaces the screen projection for the whole capture, and sequence carries
 * a result code that the renderer sets.
 */
package com.beltenia.photobender.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public abstract class FrameCapture {

	protected boolean active;
	protected CaptureListener listener;
	protected int[] framebufferIds;
	protected int[] tempIds;
	protected int[] textureIds;
	protected IntBuffer pixelInts;
	protected ByteBuffer pixelBytes;
	protected int width, height;
	protected float[] projection;

	protected File outputFile;

	/**
	 * Stays -1 unless the renderer sets 1 for out of memory or 3 for a cancel.
	 */
	protected int sequence = -1;

	/**
	 * Maps the world rectangle from left, bottom spanning spanX x spanY onto the target. Near 2
	 * and far 5 match the on-screen view.
	 */
	public FrameCapture(int width, int height, float left, float bottom, float spanX, float spanY) {
		this.width = width;
		this.height = height;
		framebufferIds = new int[1];
		tempIds = new int[1];
		textureIds = new int[1];

		projection = new float[16];
		// Example: left -1, bottom -1 and spans 2 show -1 to 1 on both axes, whatever the pixel
		// size.
		Matrix.orthoM(projection, 0, left, left + spanX, bottom, bottom + spanY, 2f, 5f);
	}

	public final void init() {
		// Buffers are made once and kept across init calls until release drops them. pixelInts
		// shares the same bytes, so each big-endian int holds one pixel as R, G, B, A from the
		// high byte to the low byte.
		if (pixelBytes == null) {
			pixelBytes = ByteBuffer.allocate(width * height * 4).order(ByteOrder.BIG_ENDIAN);
			pixelInts = pixelBytes.asIntBuffer();
		}
		// Byte alignment of the pixel rows.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		// Generate and select the texture to contain the FBO colour attachment.
		GLES20.glGenTextures(1, textureIds, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		// Clamp texture coordinates to the edge.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Linear interpolation when scaling textures.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		// Texture format, size and pixel storage.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0); // Unbind the texture.
		SceneRenderer.checkGlError("glBindTexture(,0)");
		// The FrameBuffer Object containing the colour attachment.
		GLES20.glGenFramebuffers(1, framebufferIds, 0);
		SceneRenderer.checkGlError("glGenFramebuffers()");
		// Stays bound after init returns, so later draws and glReadPixels use this offscreen
		// target, with the viewport below set to its size.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
		SceneRenderer.checkGlError("glBindFramebuffer()");
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, textureIds[0], 0);
		SceneRenderer.checkGlError("glFramebufferTexture2D()");

		GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		SceneRenderer.checkGlError("SurfaceCapture.init()");
		GLES20.glViewport(0, 0, width, height);
	}

	public abstract void drawTo(GlQuad glProgram);

	public final void release() {
		// Needs the GL context that init ran in. Because the buffers are dropped here, the next
		// init allocates new ones.
		GLES20.glDeleteTextures(1, textureIds, 0);
		GLES20.glDeleteFramebuffers(1, framebufferIds, 0);
		pixelInts = null;
		pixelBytes = null;
	}

	public abstract boolean writeFrame();

	public boolean finish() {
		return true;
	}

	protected final void setActive(final boolean active) {
		this.active = active;
	}

	public final boolean isActive() {
		return this.active;
	}

	public abstract int getFrameCount();

	public abstract int getFramesDrawn();

	public final float[] getProjection() {
		return projection;
	}

	public final File getOutputFile() {
		return this.outputFile;
	}

	public final void setOutputFile(final File outputFile) {
		this.outputFile = outputFile;
	}

	public final CaptureListener getListener() {
		return listener;
	}

	public final void setListener(final CaptureListener listener) {
		this.listener = listener;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	public final int getSequence() {
		return sequence;
	}

	public final void setSequence(final int sequence) {
		this.sequence = sequence;
	}
}
