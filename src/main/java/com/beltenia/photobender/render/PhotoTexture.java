/*
 * Holds one photo bitmap together with its displayed size and orientation, and uploads it as a GL
 * texture on demand. Construction only measures the bitmap. uploadTexture, called on the GL
 * thread, creates the texture and records its id. Because the bitmap stays referenced, the upload
 * can be repeated for a new GL context.
 */
package com.beltenia.photobender.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.beltenia.photobender.R;

/**
 * The image the mesh is drawn with. The bitmap is kept, so that a new GL context can upload it
 * again.
 */
public final class PhotoTexture {

	public final Context context;

	/** Size as shown, in pixels: orientations 6 and 8 turn the bitmap a quarter, swapping its sides. */
	public final int width, height;

	/** GL name of the uploaded texture; 0 until an upload succeeds. */
	public int textureId;

	/** EXIF orientation; the vertex shader turns the texture coordinates for 3, 6 and 8. */
	public int exifOrientation;

	/** False means an upload is pending: the next GlQuad.draw uploads and then sets it. */
	public boolean needsUpload;

	private final Bitmap bitmap;

	private final boolean example;

	/** The example photo shipped with the app. */
	public PhotoTexture(Context context) {
		// The bundled photo is taken as upright (orientation 1) and flagged as the example.
		this(context, BitmapFactory.decodeResource(context.getResources(), R.drawable.kr_example_photo), 1, true);
	}

	/** A picked photo, as BitmapUtils.loadScaledBitmap loaded it. */
	public PhotoTexture(Context context, Bitmap bitmap, int exifOrientation) {
		this(context, bitmap, exifOrientation, false);
	}

	private PhotoTexture(Context context, Bitmap bitmap, int exifOrientation, boolean example) {
		this.context = context;
		this.bitmap = bitmap;
		final boolean turned = exifOrientation == 6 || exifOrientation == 8;
		// Example: a 400 by 300 bitmap with orientation 6 gives width 300 and height 400, while
		// orientation 3 keeps 400 by 300, since a half turn leaves the sides as they are.
		this.width = turned ? bitmap.getHeight() : bitmap.getWidth();
		this.height = turned ? bitmap.getWidth() : bitmap.getHeight();
		this.exifOrientation = exifOrientation;
		this.example = example;
	}

	public final boolean isExample() {
		return example;
	}

	/**
	 * Must run on the GL thread. Returns the texture id, or 0 when the upload failed.
	 */
	public final int uploadTexture() {
		final int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		// A zero name means GL created no texture, so nothing is bound and textureId keeps its old
		// value.
		if (ids[0] == 0) {
			return 0;
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
		// Clamped and not mipmapped, as GLES 2 requires for non-power-of-two sizes.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		SceneRenderer.checkGlError("glTexParameteri");
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// On an upload error the new name is deleted and 0 is returned, leaving textureId
		// unchanged.
		if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
			GLES20.glDeleteTextures(1, ids, 0);
			return 0;
		}
		textureId = ids[0];
		return textureId;
	}
}
