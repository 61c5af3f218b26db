// Stand-in for the device's video/avc (H.264) encoder: under Robolectric no codec exists, so the app's
// AvcEncoder finds none and MP4 is never offered. This shadow of MediaCodec registers a video/avc encoder
// with Robolectric's MediaCodec shadow that takes YUV420 planar frames and hands each whole frame to
// jcodec's pure-Java H264Encoder, so VideoRecorder gets a real H.264 stream to mux. It is not a device
// codec. robolectric.properties registers it for the start and the tests.
package com.beltenia.photobender.host;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaCrypto;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

@Implements(android.media.MediaCodec.class)
public class AvcEncoderStandIn extends ShadowMediaCodec {
    private static final String AVC = "video/avc";
    private boolean avc;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        avc = encoder && AVC.equals(name);
        if (avc) addEncoder(AVC, new CodecConfig(1 << 16, 1 << 20, new Codec()));
        super.__constructor__(name, nameIsType, encoder);
    }

    /** What MediaCodec.getCodecInfo reports: an encoder of video/avc taking YUV420 planar frames. */
    @Implementation
    protected MediaCodecInfo getOwnCodecInfo() {
        if (!avc) return null;
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, AVC);
        return MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build())
                .build();
    }

    /** Gathers the slices of one frame, then writes it encoded; an output buffer stays empty meanwhile. */
    private static class Codec implements CodecConfig.Codec {
        private final H264Encoder encoder = H264Encoder.createH264Encoder();
        private Picture picture;
        private byte[] frame;
        private int filled;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            int w = format.getInteger(MediaFormat.KEY_WIDTH), h = format.getInteger(MediaFormat.KEY_HEIGHT);
            picture = Picture.create(w, h, ColorSpace.YUV420J);
            frame = new byte[w * h * 3 / 2];
            filled = 0;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            int n = Math.min(in.remaining(), frame.length - filled);
            in.get(frame, filled, n);
            filled += n;
            // out stays empty until a full w*h*3/2 frame has come in: 640 x 480 needs 460800
            // bytes, which is more than seven of the 65536-byte input buffers set in the
            // constructor.
            if (n == 0 || filled < frame.length) return;
            filled = 0;
            int k = 0;
            for (int plane = 0; plane < 3; plane++) {
                byte[] data = picture.getPlaneData(plane);
                // jcodec's Picture keeps samples as signed bytes, so each unsigned byte drops by
                // 128 (255 becomes 127).
                for (int i = 0; i < data.length; i++) data[i] = (byte) ((frame[k++] & 0xff) - 128);
            }
            out.put(encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture))).getData());
        }
    }
}
