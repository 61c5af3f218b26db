package com.beltenia.photobender.render;

/**
 * Every callback is empty, so subclasses override only the ones they need.
 */
public class CaptureListener {

	public CaptureListener() {}

	public void onStart(final FrameCapture capture) {}

	public void onPass(final int pass, final int framesDrawn) {}

	/** Cancelled through SceneRenderer.abort (sequence 3). */
	public void onAbort(final FrameCapture capture) {}

	/** Failed: writeFrame returned false or the capture threw (sequence 1 on out of memory). */
	public void onFailure(final FrameCapture capture) {}

	/** Completed: every frame was drawn and consumed. */
	public void onSuccess(final FrameCapture capture) {}
}
