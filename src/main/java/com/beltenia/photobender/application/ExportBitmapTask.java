package com.beltenia.photobender.application;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.beltenia.photobender.BuildConfig;
import com.beltenia.photobender.render.FrameCapture;
import com.beltenia.photobender.render.GlQuad;

import java.io.FileOutputStream;
import java.nio.Buffer;

/**
 * Single-frame capture; all reading and saving happens in writeFrame().
 */
public final class ExportBitmapTask extends FrameCapture {

	public Bitmap.CompressFormat format;
	public int quality;

	/**
	 * Constructs a capture that reads the current render target and saves it to an image file.
	 *
	 * @param width
	 * 		of the viewport.
	 * @param height
	 * 		of the viewport.
	 */
	public ExportBitmapTask(int width, int height, float r, float g, float b, float a) {
		super(width, height, r, g, b, a);
		// Active from construction so the next frame is captured; drawTo() deactivates it.
		setActive(true);
		format = Bitmap.CompressFormat.JPEG;
		quality = 90;
	}

	@Override
	public boolean writeFrame() {
		((Buffer) pixelBytes).position(0);
		// pixelBytes must hold width*height*4 bytes (1080x1080 needs 4 665 600). Position resets
		// before and after, so GL writes and the bitmap reads from the start. Casting to Buffer
		// binds position() to the Buffer method.
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBytes);
		((Buffer) pixelBytes).position(0);

		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(pixelBytes);

		// Save frame as image
		FileOutputStream out = null;
		// Write errors are printed, not rethrown; the task reports finished only when the image was written.
		boolean saved = false;
		try {
			out = new FileOutputStream(outputFile);
			saved = bitmap.compress(format, quality, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) out.close();
			} catch (Throwable ignore) {
			}
		}

		// Frees the pixel memory right after compression instead of waiting for collection.
		bitmap.recycle();

		if (BuildConfig.DEBUG) Log.d(ExportBitmapTask.class.getSimpleName(), "Saved to: " + getOutputFile());

		return saved;
	}

	@Override
	public void drawTo(GlQuad quad) {
		// Since its single frame we can already deactivate this to avoid queuing next frame.
		setActive(false);
	}

	@Override
	public int getFrameCount() {
		return 1;
	}

	@Override
	public int getFramesDrawn() {
		return 0;
	}
}
