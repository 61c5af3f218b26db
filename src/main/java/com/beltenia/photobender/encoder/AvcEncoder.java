/*
 * Encodes RGBA frames to an H.264 stream with the platform MediaCodec and writes the encoder's
 * output bytes as they come to an OutputStream. isSupported probes once for a usable encoder.
 * fitDimensions and estimateBitrate pick a frame size and bit rate. start creates and configures
 * the codec with the first entry of COLOR_FORMATS it accepts, and must succeed before encodeFrame,
 * finish or getColorFormat are used. Frames given to encodeFrame must already be in the chosen
 * layout, which putPlanar and putSemiPlanar build from RGBA in place. finish drains the codec to
 * end of stream, and stop releases it.
 */
package com.beltenia.photobender.encoder;

import android.annotation.TargetApi;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.beltenia.photobender.util.Size;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class AvcEncoder {
    private static final String TAG = AvcEncoder.class.getSimpleName();
    // color formats tried for the encoder, in order of preference
    static final int[] COLOR_FORMATS = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
    };
    /**
     * Cached result of isSupported: null until the first probe on API 16 or later, then kept for
     * the life of the class.
     */
    private static Boolean supported = null;

    private MediaCodec codec;
    /**
     * Holds the format the codec was configured with; createCodec writes the chosen color format
     * into it, and a failed start or stop nulls it, so getColorFormat works only between a
     * successful start and stop.
     */
    private MediaFormat format;

    /**
     * Filled only below API 21, where buffers are looked up by index in these arrays; from 21 on
     * the codec is asked for each buffer.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    /**
     * 16 KiB copy buffer for writeOutput, created on first use and dropped by stop.
     */
    private byte[] tempBuffer;

    private boolean started;
    /**
     * Read under this object's lock by the encode and drain loops, which return false while it is
     * set; stop clears it.
     */
    private boolean stopRequested;

    private int width;
    private int height;
    public int frameRate;
    private int bitRate;

    /**
     * Counts encodeFrame calls that returned true.
     */
    public int encodedFrames;
    /**
     * Time budget for one encodeFrame or finish call, compared against elapsed currentTimeMillis
     * time.
     */
    long timeoutUs = 10000;

    /**
     * Returns a Size whose long side is dimension and whose short side is about dimension divided
     * by the normalized ratio, via requestedY = dimension² / (ar · 2048) and short side =
     * requestedY · 2048 / dimension. Example: 640 at ratio 4/3 gives requestedY 150, 150 is a
     * multiple of step 5, so the result is 640 x 480; ratio 3/4 gives 480 x 640.
     */
    static public Size fitDimensions(int dimension, double aspectRatio) {
        double ar = aspectRatio >= 1 ? aspectRatio : 1 / aspectRatio; // normalize wide / low to ar > 1
        int requestedY = (int) (dimension * dimension / (ar * 2048));

        if (dimension <= 0) throw new IllegalArgumentException("x should be > 0");
        // The loop strips factors of two, so oddPart is the odd part of dimension and step equals
        // it, e.g. 5 for 640; requestedY is then rounded down to a multiple of step.
        int oddPart = dimension;
        while ((oddPart & 1) == 0) oddPart >>= 1;
        int step = dimension / (dimension / oddPart);
        requestedY = step * (requestedY / step);

        if (aspectRatio >= 1)
            return new Size(dimension, requestedY * 2048 / dimension);

        return new Size(requestedY * 2048 / dimension, dimension);
    }

    /**
     * Scales the bit rate of CamcorderProfile.get(1) by pixel count, or falls back to 9,000,000
     * bps at 1280x720 and 30 fps when no profile comes back.
     */
    public static int estimateBitrate(int width, int height) {
        int rate;
        CamcorderProfile cProfile = CamcorderProfile.get(1);
        int normRate;

        if (cProfile != null) {
            normRate = cProfile.videoFrameHeight * cProfile.videoFrameWidth * cProfile.videoFrameRate;
            rate = cProfile.videoBitRate;
        } else {
            rate = 9 * 1000 * 1000;
            normRate = 1280 * 720 * 30;
        }

        // Scales the profile's bits per pixel per frame to width x height at a fixed 30 fps. With the
        // fallback, 9,000,000 / 27,648,000 * (640 * 480 * 30) is about 3,000,000.
        int bitRate = (int) ((float) rate / normRate * (width * height * 30.0F));
        // Rounds down to whole thousands and applies a floor: 320x240 with the fallback gives
        // 750,000, which is raised to 960,000.
        bitRate = bitRate / 1000 * 1000;
        if (bitRate < 960000)
            bitRate = 960000;

        return bitRate;
    }

    @TargetApi(16)
    private static MediaFormat createFormat(int width, int height, int frameRate, int bitrate) {
        MediaFormat createVideoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        createVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        createVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // 0 is a placeholder; createCodec replaces it with a supported COLOR_FORMATS entry before
        // configuring.
        createVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, 0);
        // Requests a sync frame every one second of video.
        createVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return createVideoFormat;
    }

    public AvcEncoder(int width, int height, int frameRate, int bitRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitRate = bitRate;
    }

    /**
     * Returns false when no encoder accepts either color format or any step throws; on a throw the
     * size and rates are logged to Crashlytics together with the exception.
     */
    @TargetApi(16)
    public final boolean start() {
        try {
            this.format = createFormat(width, height, frameRate, bitRate);
            this.codec = createCodec(format);
            if (this.codec == null) {
                format = null;
                return false;
            }

            this.codec.start();
            // Below API 21 the buffer arrays are fetched once here; the encode and drain loops
            // refresh the output array on INFO_OUTPUT_BUFFERS_CHANGED.
            if (Build.VERSION.SDK_INT < 21) {
                this.inputBuffers = this.codec.getInputBuffers();
                this.outputBuffers = this.codec.getOutputBuffers();
            }
            this.started = true;
            return true;

        } catch (Throwable throwable) {

            Crashlytics.log(Log.ERROR, AvcEncoder.class.getSimpleName(), String.format("h:%s, w:%s, fps: %s, bps:%s", height, width, frameRate, bitRate));
            Crashlytics.logException(throwable);

        }
        return false;
    }

    /**
     * Returns the COLOR_FORMATS entry chosen by createCodec, telling whether the encoder expects
     * the planar or semi-planar layout.
     */
    @TargetApi(16)
    public final int getColorFormat() {
        return format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
    }

    /**
     * Queues len bytes of one frame and writes whatever output is ready to outputStream. Returns
     * true once the whole frame is queued and no output is ready, or an end-of-stream buffer
     * appears; returns false on timeout or a stop request, possibly with only part of the frame
     * queued.
     */
    @TargetApi(16)
    public final boolean encodeFrame(byte[] data, int len, OutputStream outputStream, long timeStampUs, boolean isKeyFrame)
            throws IOException {

        boolean inputDone = false;
        int position = 0;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        long start = System.currentTimeMillis();
        while (true) {
            int inBufferIndex;
            ByteBuffer inputBuffer;
            int inBufferLimit;
            if (!inputDone) {
                // Waits up to 10 ms for a free input buffer; if none is free the loop drains
                // output and retries.
                inBufferIndex = codec.dequeueInputBuffer(10000);
                if (inBufferIndex >= 0) {
                    if (Build.VERSION.SDK_INT < 21) {
                        inputBuffer = inputBuffers[inBufferIndex];
                    } else {
                        inputBuffer = codec.getInputBuffer(inBufferIndex);
                    }
                    // A frame larger than one input buffer is split over several, each queued with
                    // the same timestamp and flags: 460800 bytes into 262144-byte buffers go out
                    // as 262144, then 198656.
                    int remaining = len - position;

                    inputBuffer.clear();
                    // After clear the limit equals the capacity, so inBufferLimit is the most
                    // bytes this buffer can take.
                    inBufferLimit = inputBuffer.limit();
                    if (remaining <= inBufferLimit) {
                        inBufferLimit = remaining;
                    }

                    inputBuffer.put(data, position, inBufferLimit);
                    position += inBufferLimit;
                    codec.queueInputBuffer(inBufferIndex, 0, inBufferLimit, timeStampUs, isKeyFrame ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0);
                    inputDone = position == len;
                }
            }

            // inBufferIndex now holds the output index; every output buffer, codec config data
            // included, is written unfiltered.
            inBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
            if (inBufferIndex >= 0) {
                ByteBuffer outputBuffer = getOutputBuffer(inBufferIndex);
                writeOutput(outputBuffer, bufferInfo, outputStream);
                codec.releaseOutputBuffer(inBufferIndex, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    encodedFrames++;
                    return true;
                }
            } else if (inBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The new format is fetched and discarded; only the bytes of later buffers are
                // written.
                codec.getOutputFormat();
            } else {
                if (Build.VERSION.SDK_INT < 21 && inBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                }

                // A negative index other than a format change means nothing was ready within 10
                // ms; with all input queued the frame counts as done, and its remaining output
                // comes out in later calls or finish.
                if (inputDone) {
                    encodedFrames++;
                    return true;
                }
            }

            if (System.currentTimeMillis() - start > timeoutUs) return false;

            // Reading under the lock makes a flag set from another thread visible here.
            synchronized (this) {
                if (stopRequested) return false;
            }
        }
    }

    /**
     * Below API 21 returns the cached array entry, which is valid only while the array is
     * refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
     */
    @TargetApi(21)
    private ByteBuffer getOutputBuffer(int index) {
        if (Build.VERSION.SDK_INT < 21) {
            return outputBuffers[index];
        } else {
            return codec.getOutputBuffer(index);
        }
    }

    /**
     * Returns a configured, not yet started encoder for the first COLOR_FORMATS entry that works,
     * or null. Below API 18 each format is tried with a fresh encoder, released when configure
     * throws; from 18 on one encoder is asked for its listed color formats. Flag 1 passed to
     * configure is MediaCodec.CONFIGURE_FLAG_ENCODE.
     */
    @TargetApi(16)
    private static MediaCodec createCodec(MediaFormat format) {
        MediaCodecInfo.CodecCapabilities capabilities;
        MediaCodec createEncoderByType = null;
        boolean found = false;
        if (Build.VERSION.SDK_INT < 18) {
            for (int i : COLOR_FORMATS) {
                try {
                    try {
                        createEncoderByType = MediaCodec.createEncoderByType("video/avc");
                    } catch (IOException e) {
                        // No video/avc encoder can be created, so no other color format is tried.
                        return null;
                    }
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, i);
                    createEncoderByType.configure(format, null, null, 1);
                    found = true;
                    break;
                } catch (Exception e) {
                    if (createEncoderByType != null) {
                        createEncoderByType.release();
                        createEncoderByType = null;
                    }
                }
            }
        } else {
            try {
                createEncoderByType = MediaCodec.createEncoderByType("video/avc");
            } catch (IOException e) {
                return null;
            }

            capabilities = createEncoderByType.getCodecInfo().getCapabilitiesForType("video/avc");

            try {
                for (int i : COLOR_FORMATS) {
                    boolean found2 = false;
                    for (int f : capabilities.colorFormats) {
                        if (f == i) {
                            found2 = true;
                            break;
                        }
                    }
                    if (found2) {
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, i);
                        createEncoderByType.configure(format, null, null, 1);
                        found = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // From API 18 on, a configure failure drops this encoder without trying the next
                // format.
                if (createEncoderByType != null) {
                    createEncoderByType.release();
                    createEncoderByType = null;
                }
            }
            // A codec that lists neither color format is released here.
            if (!found && createEncoderByType != null) createEncoderByType.release();
        }
        return found ? createEncoderByType : null;
    }

    @TargetApi(16)
    public final boolean finish(OutputStream outputStream) throws IOException {
        int inputIndex;
        boolean inputDone = false;

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        long start = System.currentTimeMillis();
        while (true) {
            if (!inputDone) {
                inputIndex = codec.dequeueInputBuffer(10000);
                if (inputIndex >= 0) {

                    // Carries no frame data, only BUFFER_FLAG_END_OF_STREAM, so its size and
                    // timestamp are 0.
                    codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                }
            }

            inputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
            if (inputIndex >= 0) {

                writeOutput(getOutputBuffer(inputIndex), bufferInfo, outputStream);
                codec.releaseOutputBuffer(inputIndex, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true;

            } else if (inputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                codec.getOutputFormat();
            } else {
                if (Build.VERSION.SDK_INT < 21 && inputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                }

                // No output ready yet: keeps draining until the end-of-stream buffer comes out or
                // the timeout passes.
            }

            if (System.currentTimeMillis() - start > timeoutUs) return false;

            synchronized (this) {
                if (stopRequested) return false;
            }
        }
    }

    @TargetApi(16)
    public final void stop() {
        this.tempBuffer = null;
        this.format = null;
        this.started = false;
        this.stopRequested = false;
        if (this.codec != null) {
            this.codec.stop();
            this.codec.release();
            this.codec = null;
        }
    }

    /**
     * Below API 16 returns false without caching; otherwise the first probe's answer is kept in
     * supported.
     */
    public static boolean isSupported() {
        if (supported != null) return supported;

        if (Build.VERSION.SDK_INT < 16) return false;

        // Probes with a small 640x640, 15 fps, 250 kbps format, and releases the probe codec.
        MediaCodec probe = createCodec(createFormat(640, 640, 15, 250000));
        supported = probe != null;
        if (probe != null) probe.release();

        return supported;
    }

    /**
     * Copies info.size bytes from info.offset in chunks of up to 16 KiB (40000 bytes go as 16384,
     * 16384, 7232) and flushes after each codec buffer.
     */
    private void writeOutput(ByteBuffer byteBuffer, MediaCodec.BufferInfo info, OutputStream outputStream) throws IOException {
        if (tempBuffer == null) {
            tempBuffer = new byte[16 * 1024];
        }

        byteBuffer.position(info.offset);
        int size;
        for (int remaining = info.size; remaining > 0; remaining -= size) {
            size = remaining > tempBuffer.length ? tempBuffer.length : remaining;
            byteBuffer.get(tempBuffer, 0, size);
            outputStream.write(tempBuffer, 0, size);
        }
        outputStream.flush();
    }

    /**
     * Bytes of a 4:2:0 frame, one full luma plane plus two quarter-size chroma planes: 640x480 =
     * 307200 pixels gives 460800.
     */
    public static int yuvFrameSize(int frameSizePx) {
        return frameSizePx * 2 / 4 + frameSizePx;
    }

    /**
     * Bytes in one chroma plane, 76800 for 640x480; the u and v arrays passed to putPlanar and
     * putSemiPlanar need this length.
     */
    public static int chromaSize(int frameSizePx) {
        return frameSizePx / 4;
    }

    /**
     * Converts an RGBA frame of w*h*4 bytes in place to planar 4:2:0: luma over the first w*h
     * bytes, then all of u, then all of v. Rows and columns are read in pairs, so w and h are
     * expected to be even.
     */
    public static void putPlanar(ByteBuffer buffer, int w, int h, byte[] u, byte[] v) {
        convertFrame(buffer, w, h, u, v);

        buffer.position(w * h);
        buffer.put(u, 0, u.length);
        buffer.put(v, 0, v.length);
    }

    /**
     * Same conversion, but after the luma plane the chroma is interleaved as u, v byte pairs.
     */
    public static void putSemiPlanar(ByteBuffer buffer, int w, int h, byte[] u, byte[] v) {
        convertFrame(buffer, w, h, u, v);

        buffer.position(w * h);
        for (int i = 0; i < u.length; i++) {
            buffer.put(u[i]);
            buffer.put(v[i]);
        }
    }

    /**
     * Converts two RGBA rows per pass, writing their luma back at out and averaging each 2x2
     * block's U and V into u and v. Writing in place works because out is a quarter of i, so luma
     * writes stay behind the RGBA bytes still to be read.
     */
    private static void convertFrame(ByteBuffer rgb, int w, int h, byte[] u, byte[] v) {
        int uvi = 0;
        int end = w * 4 * h;

        int[] arr0 = new int[w * 3];
        int[] arr1 = new int[w * 3];

        byte[] bytes = new byte[w * 4];
        int out = 0;
        for (int i = 0; i < end; i += w * 4 * 2, out += w * 2) {
            loadPixels(rgb, i, arr0, w, bytes);
            loadPixels(rgb, i + w * 4, arr1, w, bytes);

            rgbToYuv(arr0);
            rgbToYuv(arr1);

            // j starts at the first U and steps by two pixels, so j and j + 3 are the U of
            // neighbouring pixels and j + 1, j + 4 their V, averaged over both rows.
            for (int j = 1; j < arr0.length; j += 6) {
                //arr0[0]  Y0  arr0[3] Y1
                //arr0[1]  U0
                //arr0[2]  V0  arr0[5] V1

                //arr1[1]  U2
                //arr1[2]  V2

                u[uvi] = (byte) ((arr0[j] + arr0[j + 3] + arr1[j] + arr1[j + 3]) / 4);
                v[uvi++] = (byte) ((arr0[j + 1] + arr0[j + 1 + 3] + arr1[j + 1] + arr1[j + 1 + 3]) / 4);
            }

            // Luma is every third int from index 0; the two rows are written one after the other,
            // w bytes each.
            rgb.position(out);
            for (int j = 0, k = 0; j < arr0.length; j += 3, k++) {
                bytes[k] = (byte) arr0[j];
            }
            rgb.put(bytes, 0, arr0.length / 3);

            for (int j = 0, k = 0; j < arr1.length; j += 3, k++) {
                bytes[k] = (byte) arr1[j];
            }
            rgb.put(bytes, 0, arr0.length / 3);
        }
    }

    /**
     * Uses the BT.601 limited-range integer formulas in place, turning each r, g, b triple into y,
     * u, v; white (255, 255, 255) becomes 235, 128, 128.
     */
    private static void rgbToYuv(int[] pixels) {
        for (int i = 0; i < pixels.length; ) {
            int r = pixels[i++];
            int g = pixels[i++];
            int b = pixels[i++];

            pixels[i - 3] = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;//y
            pixels[i - 2] = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128; //u
            pixels[i - 1] = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128; //v
        }
    }

    /**
     * Reads exactly one row of stride RGBA pixels into tempBuffer, which holds stride * 4 bytes,
     * and keeps the first three bytes of each pixel as 0..255 in dest.
     */
    private static void loadPixels(ByteBuffer rgb, int start, int[] dest, int stride, byte[] tempBuffer) {
        rgb.position(start);
        rgb.get(tempBuffer, 0, tempBuffer.length);

        for (int j = 0, k = 0; stride > 0; stride--) {
            dest[j++] = (tempBuffer[k++] & 0xff); //r or g or b
            dest[j++] = (tempBuffer[k++] & 0xff); //r or g or b
            dest[j++] = (tempBuffer[k++] & 0xff); //r or g or b
            k++;//skip alpha
        }
    }
}
