/*
 * Writes rendered animation frames into a GIF file. start opens a buffered stream on the output
 * file and starts a GifEncoder set to loop forever. For each frame the renderer draws, writeFrame
 * reads the capture framebuffer into the inherited pixelBytes buffer, packs it to RGB and hands it
 * to the encoder. finish finishes the encoder and closes the stream. Looping is turned off in the
 * constructor, and that choice fixes the per-frame delay formula in writeFrame.
 */
package com.beltenia.photobender.application;

import android.opengl.GLES20;

import com.beltenia.photobender.encoder.GifEncoder;
import com.beltenia.photobender.util.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;

public class FrameRecorder extends AnimationRenderer {

	private GifEncoder encoder;
	private OutputStream output;
	private byte[] pixelBuffer;

	public FrameRecorder(final Animation animation, final Grid grid, final int width, final int height, final int frameCount, final float left, final float bottom, final float spanX, final float spanY) {
		super(animation, grid, frameCount, width, height, left, bottom, spanX, spanY);
		looping = false;
	}

	@Override
	public final boolean start(final File outputFile) {
		boolean started = false;
		setOutputFile(outputFile);

		try {
			output = new BufferedOutputStream(new FileOutputStream(outputFile));
		}
		catch (FileNotFoundException e) {
			// Returns false before any encoder exists, so encoder stays null and finish skips it.
			return started;
		}

		encoder = new GifEncoder(width, height);
		if (encoder.start(output)) {
			// Example: duration 2 and frameCount 21 give 100 ms. Every frame resets the delay in
			// writeFrame.
			encoder.setDelay((int) (1000f * animation.getDuration() / (frameCount - 1)));
			encoder.setRepeat(GifEncoder.LOOP_FOREVER);
			started = true;
		}

		return started;
	}

	@Override
	public final boolean writeFrame() {
		boolean writeSuccess = false;

		((Buffer) pixelBytes).position(0);
		// Reads the framebuffer that init left bound, so it gets the offscreen texture rather than
		// the screen, as width*height*4 RGBA bytes.
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBytes);

		// Allocated on the first frame, then reused for every later frame until finish drops
		// it.
		if (pixelBuffer == null) pixelBuffer = new byte[width * height * 4];

		((Buffer) pixelBytes).position(0);
		pixelBytes.get(pixelBuffer);

		// Convert to 3byte color (transparent = 24,255,254)
		int pos = 0;
		int rgbPos = 0;
		// Packs RGBA into RGB in place: rgbPos gains 3 per pixel while pos gains 4, so a write
		// never overtakes an unread byte. Example: 2x1 pixels fill 8 bytes and leave 6 RGB bytes
		// at the front, with 2 stale bytes after them.
		while (pos < pixelBuffer.length) {
			if (pixelBuffer[pos + 3] == 0) {
				// A single fully transparent pixel switches the encoder to differential mode for
				// the rest of the recording; any other alpha keeps its colour and the alpha is
				// dropped.
				if (!encoder.differentialMode) encoder.differentialMode = true;
				pixelBuffer[rgbPos++] = 0x18;
				pixelBuffer[rgbPos++] = (byte) 0xff;
				pixelBuffer[rgbPos++] = (byte) 0xfe;
				pos += 4;
			}
			else {
				pixelBuffer[rgbPos++] = pixelBuffer[pos++];
				pixelBuffer[rgbPos++] = pixelBuffer[pos++];
				pixelBuffer[rgbPos++] = pixelBuffer[pos++];
				pos++;
			}
		}

		try {
			float duration = animation.getDuration();
			// looping is false here, so each frame lasts duration/frameCount. Example: duration 2
			// and frameCount 20 give 100 ms.
			duration = looping ? duration / (float) (frameCount - 1) : duration / (float) frameCount;
			encoder.setDelay((int) (duration * 1000));
			encoder.addFrame(pixelBuffer, width, height);
			writeSuccess = true;
		}
		catch (IOException e) {
			// The frame could not be written; report failure.
		}

		return writeSuccess;
	}

	@Override
	public final boolean finish() {
		super.finish();
		if (encoder != null) encoder.finish();
		IoUtils.closeQuietly(output);
		pixelBuffer = null;
		return true;
	}
}
