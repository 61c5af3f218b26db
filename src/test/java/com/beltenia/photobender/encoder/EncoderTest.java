/*
 * Checks the GIF encoding path at two levels. LzwEncoder is checked alone by decoding its output
 * with the small decoder written here. GifEncoder is checked as a whole by reading its output back
 * with the JDK's ImageIO GIF reader. lzwDecode follows the GIF image-data layout: a
 * minimum-code-size byte, length-prefixed sub-blocks ended by a zero-length block, and
 * variable-width codes packed from the least significant bit. The GIF test builds two RGB frames,
 * one with few colours plus the transparent marker and one with more colours than a palette holds,
 * then checks size, frame count, delay, transparency and colours within a tolerance.
 */
package com.beltenia.photobender.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Element;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class EncoderTest {

    /** Decodes the image data LzwEncoder.encode writes: code size, sub-blocks, terminator. */
    private static byte[] lzwDecode(InputStream in, int count) throws Exception {
        int minBits = in.read();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Collects sub-blocks until the zero-length terminator; the > 0 test also stops on end of
        // stream, where read gives -1.
        for (int n; (n = in.read()) > 0; ) data.write(in.readNBytes(n));
        byte[] bits = data.toByteArray();
        int clear = 1 << minBits, end = clear + 1;
        byte[][] table = new byte[4096][];
        byte[] out = new byte[count];
        int pos = 0, bit = 0, size = minBits + 1, next = clear + 2;
        byte[] previous = null;
        while (true) {
            int code = 0;
            // Bit b of the stream lies in byte b >> 3 at position b & 7, and it becomes bit i of
            // the code, so codes are read least significant bit first.
            for (int i = 0; i < size; i++, bit++) code |= ((bits[bit >> 3] >> (bit & 7)) & 1) << i;
            if (code == end) break;
            if (code == clear) {
                size = minBits + 1;
                next = clear + 2;
                previous = null;
                continue;
            }
            byte[] entry = code < clear ? new byte[]{(byte) code} : table[code];
            // This happens when a code refers to the slot that is about to be added: it must be
            // previous followed by previous's own first byte.
            if (entry == null) { // the code being defined: previous plus its own first byte
                entry = Arrays.copyOf(previous, previous.length + 1);
                entry[previous.length] = previous[0];
            }
            // At 4096 entries the table stops growing and the width stays at 12 bits until the
            // encoder sends a clear code.
            if (previous != null && next < 4096) {
                byte[] added = Arrays.copyOf(previous, previous.length + 1);
                added[previous.length] = entry[0];
                table[next++] = added;
                // For example, with size 3, once next reaches 8 the following code is read with 4
                // bits.
                if (next == 1 << size && size < 12) size++;
            }
            System.arraycopy(entry, 0, out, pos, entry.length);
            pos += entry.length;
            previous = entry;
        }
        // An exact length match catches missing or extra output; output longer than count would
        // already have failed in arraycopy.
        assertEquals(count, pos);
        return out;
    }

    @Test
    public void lzwStreamDecodesBack() throws Exception {
        Random random = new Random(7);
        // 2-colour runs (minimum code size 2), and 8-bit noise long enough to fill the table and clear it
        byte[][] inputs = {new byte[600], new byte[30000]};
        for (int i = 0; i < 600; i++) inputs[0][i] = (byte) (i / 7 % 2);
        random.nextBytes(inputs[1]);
        // lzwDecode takes the minimum code size from the stream itself, so it does not depend on
        // how the encoder derives that size from these values.
        int[] codeSizes = {1, 8};
        for (int k = 0; k < 2; k++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new LzwEncoder(inputs[k].length, 1, inputs[k], codeSizes[k]).encode(out);
            assertArrayEquals(inputs[k], lzwDecode(new ByteArrayInputStream(out.toByteArray()), inputs[k].length));
        }
    }

    @Test
    public void gifDecodesBackWithSizeFramesDelaysAndTransparency() throws Exception {
        int w = 32, h = 24;
        // frame 1: two colours and the transparent marker; frame 2: 768 colours, fitted by median cut
        byte[] few = new byte[3 * w * h], many = new byte[3 * w * h];
        for (int i = 0; i < w * h; i++) {
            int x = i % w, y = i / w;
            // The first 8 columns carry the transparent marker; of the rest, rows 0 to 11 are red
            // and the lower rows blue.
            int c = x < 8 ? GifEncoder.TRANSPARENT_MARKER : y < 12 ? 0xff0000 : 0x0000ff;
            few[3 * i] = (byte) (c >> 16);
            few[3 * i + 1] = (byte) (c >> 8);
            few[3 * i + 2] = (byte) c;
            // Red runs from 0 to 248 in steps of 8 and green from 0 to 230 in steps of 10, giving
            // 32 × 24 = 768 distinct colours, more than the 256 a GIF palette can hold.
            many[3 * i] = (byte) (x * 8);
            many[3 * i + 1] = (byte) (y * 10);
            many[3 * i + 2] = (byte) 100;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder(w, h);
        assertTrue(encoder.start(out));
        // GIF stores delays in hundredths of a second, so 150 ms is expected to read back as "15".
        encoder.setDelay(150);
        encoder.setRepeat(0);
        encoder.differentialMode = true;
        encoder.addFrame(few, w, h);
        encoder.addFrame(many, w, h);
        assertTrue(encoder.finish());

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(2, reader.getNumImages(true));
        for (int f = 0; f < 2; f++) {
            // Both frames must carry a transparent colour, including the second one, which has no
            // marker pixels.
            Element gce = (Element) ((Element) reader.getImageMetadata(f).getAsTree("javax_imageio_gif_image_1.0"))
                    .getElementsByTagName("GraphicControlExtension").item(0);
            assertEquals("15", gce.getAttribute("delayTime"));
            assertEquals("TRUE", gce.getAttribute("transparentColorFlag"));
        }
        BufferedImage first = reader.read(0), second = reader.read(1);
        assertEquals(w, first.getWidth());
        assertEquals(h, first.getHeight());
        // (3, 5) lies in the marker columns, so its alpha byte must be 0.
        assertEquals(0, first.getRGB(3, 5) >>> 24);
        assertEquals(0xffff0000, first.getRGB(20, 5));
        assertEquals(0xff0000ff, first.getRGB(20, 20));
        for (int i = 0; i < w * h; i++) {
            int rgb = second.getRGB(i % w, i / w);
            assertEquals(0xff, rgb >>> 24);
            // A tolerance of 24 per channel allows for the colours that median cut merges into
            // shared palette entries.
            assertEquals((i % w) * 8, (rgb >> 16) & 0xff, 24);
            assertEquals((i / w) * 10, (rgb >> 8) & 0xff, 24);
            assertEquals(100, rgb & 0xff, 24);
        }
    }
}
