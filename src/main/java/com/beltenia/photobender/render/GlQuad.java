/*
 * Holds one textured, vertex-coloured triangle mesh and draws it with a GLES 2 program.
 * SceneRenderer builds the program and fills in the handle fields when the surface is created, and
 * assigns mvpMatrix before each draw. Callers fill the direct vertex and index buffers with
 * setVertices and setIndices and set a PhotoTexture. draw uploads the texture when its flag calls
 * for it, points the three attributes into the interleaved vertex buffer and draws indexed
 * triangles.
 */
package com.beltenia.photobender.render;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class GlQuad {

	private final String vertexShaderSource;
	private final String fragmentShaderSource;
	int program;
	float[] mvpMatrix;

	int mvpHandle;
	int positionHandle;
	int texCoordHandle;
	int colorHandle;
	int textureHandle;
	int orientHandle;

	private FloatBuffer vertexBuffer;
	private ShortBuffer indexBuffer;

	private int vertexCount;
	private int indexCount;
	/**
	 * Each vertex takes 5 four-byte slots: the x and y floats, one slot holding four colour bytes,
	 * then the u and v floats.
	 */
	private int stride = 4 * 5; // 4 bytes * 5 values (x,y,argb,u,v)
	public PhotoTexture texture;
	float[] backgroundColor = { 163 / 256f, 197 / 256f, 57 / 256f, 1f }; // light green

	{
		// Direct buffers for the vertex and index data.
		ByteBuffer bb = ByteBuffer.allocateDirect(655340);
		// GL reads these bytes as they are, so native order is needed. The 655340 bytes hold
		// 163835 floats, and the 388800-byte index buffer holds 194400 shorts.
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();

		ByteBuffer indexBytes = ByteBuffer.allocateDirect(388800);
		indexBytes.order(ByteOrder.nativeOrder());
		indexBuffer = indexBytes.asShortBuffer();

		vertexCount = indexCount = 0;
		program = 0;
	}

	public GlQuad() {
		// Orientation codes 1, 3, 6 and 8 each pick a flip or swap of the texture coordinates, and
		// any other value maps like 1. Vertex alpha is forced to 1, so the vertex colour only
		// tints the texture sample.
		vertexShaderSource = "" + //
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
				"}";

		fragmentShaderSource = "" + //
				"precision mediump float;" +
				"varying vec4 vColor;" +
				"uniform sampler2D uTexture;" +
				"varying vec2 vTexCoord;" +
				"void main() {" +
				"  gl_FragColor = vColor * texture2D(uTexture, vTexCoord);" +
				"}";
	}

	public final void setIndices(short[] triangleCorners) {

		// Throws only when the array exceeds capacity. A shorter array overwrites just the front,
		// and indexCount limits the draw to it.
		if (triangleCorners.length > indexBuffer.capacity()) {
			throw new RuntimeException("vertecies.length != vertexBuffer.capacity()");
		}

		((Buffer) indexBuffer).position(0);
		indexBuffer.put(triangleCorners);
		((Buffer) indexBuffer).position(0);
		indexCount = triangleCorners.length;
	}

	public final void setVertices(final float[] vertices) {
		if (vertices.length > vertexBuffer.capacity()) {
			throw new RuntimeException("vertecies.length != vertexBuffer.capacity()");
		}

		// draw locks the same buffer while it sets the attribute pointers, so it never sees a
		// half-written vertex array.
		synchronized (vertexBuffer) {
			((Buffer) vertexBuffer).position(0);
			vertexBuffer.put(vertices);
			((Buffer) vertexBuffer).position(0);
			vertexCount = vertices.length / 5;
		}
	}

	public synchronized final void setTexture(PhotoTexture texture) {
		this.texture = texture;
	}

	public final boolean draw() {

		if (program == 0) {
			throw new RuntimeException("Program hasn't been initialized.");
		}
		else if (texture == null) {
			throw new RuntimeException("Texture hasn't been initialized.");
		}

		boolean success = true;
		PhotoTexture texture;
		texture = this.texture;
		// needsUpload false means the texture must be sent to the current context, and after this
		// block it stays true until onSurfaceCreated clears it. An upload returning 0 counts as
		// failure: a fresh PhotoTexture on the same context replaces it for this draw and later
		// ones, and draw returns false.
		if (!texture.needsUpload) {
			if (texture.uploadTexture() == 0) {
				success = false;
				PhotoTexture replacement = new PhotoTexture(texture.context);
				replacement.uploadTexture();
				texture = this.texture = replacement;
			}
			texture.needsUpload = true;
		}

		GLES20.glUseProgram(program);
		SceneRenderer.checkGlError("glUseProgram()");
		GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
		GLES20.glUniform1i(orientHandle, texture.exifOrientation);
		SceneRenderer.checkGlError("glUniformXX()");

		GLES20.glEnableVertexAttribArray(positionHandle);// positionHandle 1/2
		GLES20.glEnableVertexAttribArray(colorHandle);// mColorHandle 1/2
		GLES20.glEnableVertexAttribArray(texCoordHandle);// mTexCoordHandle 1/2
		SceneRenderer.checkGlError("glEnableVertexAttribArray()");

		synchronized (vertexBuffer) {
			((Buffer) vertexBuffer).position(0);
			// The buffer position marks where each attribute starts, counted in float slots.
			// Position starts at 0, the colour bytes at 2 (byte 8) and the texture coordinates at
			// 3 (byte 12), all with the 20-byte stride.
			GLES20.glVertexAttribPointer(positionHandle, 2, // number of coordinates per vertex
					GLES20.GL_FLOAT, false, stride, vertexBuffer);
			SceneRenderer.checkGlError("GLES20.glVertexAttribPointer(mPositionHandle");

			((Buffer) vertexBuffer).position(2);
			GLES20.glVertexAttribPointer(colorHandle, 4, GLES20.GL_UNSIGNED_BYTE, true, stride, vertexBuffer);
			SceneRenderer.checkGlError("GLES20.glVertexAttribPointer(mColorHandle...");

			((Buffer) vertexBuffer).position(3);
			GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, stride, vertexBuffer);
			SceneRenderer.checkGlError("GLES20.glVertexAttribPointer(mTexCoordHandle...");
		}

		// Bind texture to fragment shader
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		SceneRenderer.checkGlError("glActiveTexture");
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture.textureId);
		SceneRenderer.checkGlError("glBindTexture");
		GLES20.glUniform1i(textureHandle, 0);
		SceneRenderer.checkGlError("glUniform1i");
		// Draw the triangles
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
		SceneRenderer.checkGlError("glDrawElements");
		GLES20.glDisableVertexAttribArray(texCoordHandle);// mTexCoordHandle 2/2
		GLES20.glDisableVertexAttribArray(colorHandle);// mColorHandle 2/2
		GLES20.glDisableVertexAttribArray(positionHandle);// positionHandle 2/2

		SceneRenderer.checkGlError("glDisableVertexAttribArray");

		GLES20.glFlush();
		return success;
	}

	public static int compileShader(final int shaderType, final String source) {
		int shader = GLES20.glCreateShader(shaderType);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compileStatus = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
		// On a failed compile the shader is deleted and 0 is returned in place of its id.
		if (compileStatus[0] == 0) {
			GLES20.glDeleteShader(shader);
			shader = 0;
		}
		return shader;
	}
}
