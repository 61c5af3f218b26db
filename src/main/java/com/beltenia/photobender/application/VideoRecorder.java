/*
 * Exports an animation as an MP4 file. start opens a temporary file and an AvcEncoder. Each
 * writeFrame reads the rendered pixels back from GL, converts them to the encoder's YUV layout and
 * appends the encoded frame to the temporary file. finish drains the encoder, muxes the raw H.264
 * stream into the output file, optionally repeating the video and adding an AAC track built from a
 * repeated audio sample, and then deletes the temporary file. Calls go in the order start,
 * writeFrame once per drawn frame, then finish. loadAudioSample must run before finish for the
 * output to get audio. Looping timing is enabled so the frame times span the full duration.
 */
package com.beltenia.photobender.application;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.opengl.GLES20;

import com.beltenia.photobender.encoder.AvcEncoder;
import com.beltenia.photobender.util.IoUtils;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class VideoRecorder extends AnimationRenderer {
    private static final String TAG = VideoRecorder.class.getSimpleName();

    private File tempFile;
    private OutputStream outputStream;
    private AvcEncoder converter;
    /**
     * Pixel count of one frame, width times height.
     */
    private int frameSize;
    private byte[] yuvBuffer;
    private byte[] yuvScratch;
    private byte[] audioSample;
    private int bitrate;
    /**
     * Number of times the video track is repeated in the muxed file; it also scales the audio
     * length.
     */
    public int loopCount;

    public VideoRecorder(Animation animation, Grid grid, int frameCount, int width, int height,
                         float left, float bottom, float spanX, float spanY, int bitrate) {
        super(animation, grid, frameCount, width, height, left, bottom, spanX, spanY);
        this.looping = true;
        this.bitrate = bitrate;
    }

    @Override public final boolean start(final File outputFile) {
        boolean result = false;
        setOutputFile(outputFile);

        // The raw encoded stream goes to a sibling file named after the output with ".tmp"
        // appended. finish deletes it after muxing.
        tempFile = new File(outputFile.getAbsolutePath() + ".tmp");

        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
        } catch (FileNotFoundException e) {
            return result;
        }

        // Frames per second, truncated to an integer. For example, 50 frames over 2 s gives 25,
        // and 50 frames over 3 s gives 16.
        int frameRate = (int) (frameCount / animation.getDuration());

        converter = new AvcEncoder(width, height, frameRate, bitrate);

        // The YUV buffers are allocated only when the encoder starts; otherwise start returns
        // false.
        if (converter.start()) {
            frameSize = getWidth() * getHeight();

            yuvBuffer = new byte[AvcEncoder.chromaSize(frameSize)];
            yuvScratch = new byte[AvcEncoder.chromaSize(frameSize)];

            result = true;
        }

        return result;
    }

    @Override public final boolean writeFrame() {
        boolean result = false;

        // The buffer is rewound before the read and again after it, so the conversion reads from
        // the first pixel.
        pixelBytes.position(0);
        // Copies the current framebuffer as RGBA bytes, starting at the bottom-left corner.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBytes);
        pixelBytes.position(0);

        // Color formats other than planar and semi-planar YUV420 make the frame fail.
        switch (converter.getColorFormat()) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                AvcEncoder
                        .putPlanar(pixelBytes, this.getWidth(), this.getHeight(), yuvBuffer, yuvScratch);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                AvcEncoder
                        .putSemiPlanar(pixelBytes, this.getWidth(), this.getHeight(), yuvBuffer, yuvScratch);
                break;
            default:
                return result;
        }

        // This is the animation time of the frame that the most recent drawTo posed.
        double progress = this.progress;

        try {
            // The presentation time is progress in seconds scaled to microseconds. A sync frame is
            // requested every frameRate frames, e.g. frames 0, 25 and 50 at 25 fps.
            // A frame the encoder could not take (timeout or stop) fails the capture.
            result = converter
                    .encodeFrame(pixelBytes.array(), AvcEncoder.yuvFrameSize(frameSize), outputStream,
                                 (long) (progress * 1E6),
                                 (converter.encodedFrames % converter.frameRate) == 0);
        } catch (IOException e) {
            return result;
        }

        return result;
    }

    @Override public final boolean finish() {
        boolean result = false;
        // FrameCapture's own finish runs before the encoder is drained.
        super.finish();

        try {
            if (converter.finish(outputStream)) {
                // only a recording that reached its last frame is muxed into the output file
                if (frameIndex == frameCount - 1) {
                    result = mux(tempFile, loopCount, getOutputFile());
                }
            }
        } catch (IOException e) {
            return result;
        } finally {
            // These cleanup steps run whether or not muxing succeeded: the encoder is stopped, the
            // raw stream is closed and the temporary file is deleted.
            converter.stop();

            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                    outputStream = null;
                }
            } catch (IOException e) {
                // ignored
            }

            if (tempFile != null) {
                tempFile.delete();
            }
        }

        return result;
    }

    private boolean mux(File videoFile, int loopCount, File muxedFile) {
        FileOutputStream outputStream = null;
        FileChannel outputChannel = null;
        com.googlecode.mp4parser.FileDataSourceImpl videoStream = null;
        com.googlecode.mp4parser.MemoryDataSourceImpl audioStream = null;

        try {
            // Uses the same truncated frame rate as start, so the track timing matches what the
            // encoder was given.
            int frameRate = (int) (frameCount / animation.getDuration());

            videoStream = new com.googlecode.mp4parser.FileDataSourceImpl(videoFile.getAbsoluteFile());
            com.googlecode.mp4parser.authoring.Track videoTrack = new H264TrackImpl(videoStream, "eng",
                                                                                frameRate, 1);
            // Appending the same track loopCount times plays the clip back to back; a loopCount of
            // 3 gives three copies.
            if (loopCount > 1) {
                com.googlecode.mp4parser.authoring.Track[] videoTracks = new com.googlecode.mp4parser.authoring.Track[loopCount];
                Arrays.fill(videoTracks, videoTrack);
                videoTrack = new com.googlecode.mp4parser.authoring.tracks.AppendTrack(videoTracks);
            }

            com.googlecode.mp4parser.authoring.Movie movie = new com.googlecode.mp4parser.authoring.Movie();
            movie.addTrack(videoTrack);

            // For example, a duration of 2 s with a loopCount of 3 gives 6000 ms.
            long videoDurationMs = (long) (animation.getDuration() * 1000 * loopCount);

            // duration of one frame of the audio sample, in ms
            final double AUDIO_FRAME_DURATION_MS = 23.22;

            byte[] extendedAudioSample = null;

            if (audioSample != null) {
                // Allocates room for enough copies of the sample to cover the video, each copy
                // counted as one 23.22 ms frame. For 6000 ms that is ceil(258.4) = 259 copies of
                // 92 bytes, or 23828 bytes.
                extendedAudioSample = new byte[(int) Math
                        .ceil(videoDurationMs / AUDIO_FRAME_DURATION_MS) * audioSample.length];

                // The buffer length is an exact multiple of the sample length, so each copy fits
                // whole.
                for (int i = 0; i < extendedAudioSample.length; i += audioSample.length) {
                    System.arraycopy(audioSample, 0, extendedAudioSample, i, audioSample.length);
                }
            }

            if (extendedAudioSample != null) {
                audioStream = new com.googlecode.mp4parser.MemoryDataSourceImpl(extendedAudioSample);
                com.googlecode.mp4parser.authoring.tracks.AACTrackImpl audioTrack = new com.googlecode.mp4parser.authoring.tracks.AACTrackImpl(
                        audioStream);
                movie.addTrack(audioTrack);
            }

            // The whole container is built in memory before the output file is opened.
            Container container = new DefaultMp4Builder().build(movie);

            // The muxed file is opened and written only after the whole container is built.
            outputStream = new FileOutputStream(muxedFile);
            outputChannel = outputStream.getChannel();
            container.writeContainer(outputChannel);
        } catch (IOException e) {
            // An I/O failure also calls setSequence(2) before returning false; other exceptions
            // only return false.
            setSequence(2);
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            IoUtils.closeQuietly(videoStream);
            IoUtils.closeQuietly(audioStream);
            IoUtils.closeQuietly(outputChannel);
            IoUtils.closeQuietly(outputStream);
        }

        return true;
    }

    /**
     * Reads the first 92 bytes of the bundled AAC asset as the sample that mux repeats to form the
     * audio track. Returns false on an I/O error.
     */
    public final boolean loadAudioSample(Context context) {
        InputStream inputStream = null;

        try {
            inputStream = context.getResources().getAssets().open("silencio_sample.aac");
            audioSample = new byte[92];
            inputStream.read(audioSample);
        } catch (IOException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(inputStream);
        }

        return true;
    }

}
