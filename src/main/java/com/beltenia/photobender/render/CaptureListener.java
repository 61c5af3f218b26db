package com.beltenia.photobender.render;

/**
 * Every callback is empty, so subclasses override only the ones they need.
 */
public class CaptureListener {

	public CaptureListener() {}

	public void onStart(final FrameCapture capture) {}

	public void onPass(final int pass, final int duration) {}

	public void onAbort(final FrameCapture capture) {}

	public void onFinish(final FrameCapture capture) {}

	public void onSuccess(final FrameCapture capture) {}
}
