/*
 * Each frame is quantized on its own. Its colours go into the table exactly when they fit;
 * otherwise a median cut over a 15-bit histogram picks them. The frame is then written with a
 * local colour table padded to a power of two and compressed by LzwEncoder. The constructor's size
 * is used only for the logical screen, while each frame's own size goes into its descriptor at
 * 0,0. start must come first, because every write goes to the stream it stores.
 */
package com.beltenia.photobender.encoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Writes an animated GIF89a: header and logical screen on start, the looping extension before the
 * first frame, then per frame a graphic control extension, an image descriptor with a colour table
 * fitted to that frame and the LZW image data. Frames come as 3 bytes (r, g, b) a pixel, top row
 * first. Call order is start, setDelay/setRepeat, addFrame repeatedly, then finish.
 */
public class GifEncoder {
    /**
     * Disposal method 0 (none specified).
     */
    public static final int defaultDisposal = 0;

    /**
     * Repeat count 0 of the looping extension: the animation loops forever.
     */
    public static final int LOOP_FOREVER = 0;

    /**
     * Marker colour 24,255,254: once differentialMode is set, pixels of this colour are written as
     * transparent.
     */
    static final int TRANSPARENT_MARKER = 0x18fffe;

    /**
     * Set when frames hold transparent pixels. Each such frame reserves colour index 0 for them
     * and is disposed to the background, so it does not show through the next one.
     */
    public boolean differentialMode;

    private final int width, height;
    private OutputStream out;
    // in hundredths of a second, as the graphic control extension stores it
    private int delay;
    // -1 writes no looping extension, LOOP_FOREVER loops forever
    private int repeat = -1;
    /**
     * Ensures the looping extension is written once, before the first frame; calling setRepeat
     * after the first addFrame changes nothing.
     */
    private boolean firstFrame = true;

    // the current frame, reduced to colour indexes, and its colour table
    private byte[] indexedPixels;
    private byte[] colorTable;
    private int colorCount;

    public GifEncoder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final boolean start(OutputStream os) {
        out = os;
        try {
            writeString("GIF89a");
            // Logical screen: size, no global colour table, 8 bits colour resolution.
            writeShort(width);
            writeShort(height);
            out.write(0x70);
            out.write(0); // background colour index
            out.write(0); // pixel aspect ratio
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public final void setDelay(int ms) {
        // Example: 125 ms is 12.5 hundredths of a second, which rounds to 13.
        delay = Math.round(ms / 10f);
    }

    public final void setRepeat(int iterations) {
        // Negative counts are ignored, so repeat stays -1 and no looping extension is written
        // until a count of 0 or more is set.
        if (iterations >= 0) repeat = iterations;
    }

    public final void addFrame(byte[] rgb, int width, int height) throws IOException {
        if (firstFrame && repeat >= 0) writeLoopingExtension();
        firstFrame = false;

        fitColorTable(rgb, width * height);

        // Finds the smallest table of 2^tableBits entries, at least 2, that holds colorCount; for
        // example, 5 colours give tableBits 3 and 8 entries.
        int tableBits = 1;
        while ((1 << tableBits) < colorCount) tableBits++;

        // Graphic control extension: disposal, transparency flag, delay, transparent index 0.
        out.write(0x21);
        out.write(0xf9);
        out.write(4);
        // In differential mode this byte is 9, meaning disposal 2 (restore to background) plus the
        // transparency flag; otherwise it is 0.
        out.write(differentialMode ? (2 << 2) | 1 : defaultDisposal << 2);
        writeShort(delay);
        out.write(0);
        out.write(0);

        // Image descriptor with a local colour table of 2^tableBits entries.
        out.write(0x2c);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        // The low three bits give the table size as 2^(value + 1), so storing tableBits - 1
        // declares 2^tableBits entries.
        out.write(0x80 | (tableBits - 1));
        out.write(colorTable, 0, 3 * colorCount);
        // Pads the unused entries with zero bytes; for example, 5 colours write 15 bytes and pad
        // up to 24.
        for (int i = 3 * colorCount; i < 3 << tableBits; i++) out.write(0);

        new LzwEncoder(width, height, indexedPixels, tableBits).encode(out);
    }

    public final boolean finish() {
        try {
            out.write(0x3b); // trailer
            out.flush();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * An application extension whose single 3-byte sub-block holds 1 followed by the little-endian
     * repeat count.
     */
    private void writeLoopingExtension() throws IOException {
        out.write(0x21);
        out.write(0xff);
        out.write(11);
        writeString("NETSCAPE2.0");
        out.write(3);
        out.write(1);
        writeShort(repeat);
        out.write(0);
    }

    /**
     * Fills colorTable and indexedPixels: the frame's exact colours when they fit in the table,
     * else a median cut of its colours at 5 bits a channel.
     */
    private void fitColorTable(byte[] rgb, int count) {
        // In differential mode index 0 is reserved, which leaves 255 entries for real colours.
        int first = differentialMode ? 1 : 0;
        int limit = 256 - first;
        indexedPixels = new byte[count];
        colorTable = new byte[3 * 256];
        colorCount = first;
        // Index 0 of a differential frame is the transparent one, in the marker colour.
        if (differentialMode) setColor(0, TRANSPARENT_MARKER);

        HashMap<Integer, Integer> exact = new HashMap<>();
        boolean fits = true;
        // A transparent pixel is skipped and keeps the default index 0, which is the transparent
        // entry. The loop stops at the first colour that finds the table full, and the median cut
        // then recomputes every pixel.
        for (int i = 0; i < count && fits; i++) {
            int color = colorAt(rgb, i);
            if (differentialMode && color == TRANSPARENT_MARKER) continue;
            Integer index = exact.get(color);
            if (index == null) {
                fits = colorCount < 256;
                index = colorCount++;
                exact.put(color, index);
                if (fits) setColor(index, color);
            }
            indexedPixels[i] = (byte) (int) index;
        }
        if (fits) return;

        // Too many colours: histogram of 15-bit colours, split into boxes by median cut.
        int[] hist = new int[1 << 15];
        for (int i = 0; i < count; i++) {
            int color = colorAt(rgb, i);
            if (differentialMode && color == TRANSPARENT_MARKER) continue;
            hist[reduce(color)]++;
        }
        int[] colors = new int[1 << 15];
        int n = 0;
        for (int c = 0; c < hist.length; c++) if (hist[c] > 0) colors[n++] = c;

        // Box b covers colors[bounds[b]] up to colors[bounds[b + 1]].
        int[] bounds = new int[limit + 1];
        int boxes = 1;
        bounds[1] = n;
        while (boxes < limit) {
            int best = -1, bestCount = 0;
            for (int b = 0; b < boxes; b++) {
                // A box of one colour cannot be split; of the remaining boxes, the one holding the
                // most pixels is split next.
                if (bounds[b + 1] - bounds[b] < 2) continue;
                int sum = 0;
                for (int k = bounds[b]; k < bounds[b + 1]; k++) sum += hist[colors[k]];
                if (sum > bestCount) {
                    bestCount = sum;
                    best = b;
                }
            }
            // No box can be split any further, so fewer than limit colours are used.
            if (best < 0) break;
            int from = bounds[best], to = bounds[best + 1];
            int shift = widestChannel(colors, from, to);
            // Sort the box along its widest channel and cut where half its pixels lie below.
            for (int k = from; k < to; k++) colors[k] |= ((colors[k] >> shift) & 31) << 15;
            Arrays.sort(colors, from, to);
            for (int k = from; k < to; k++) colors[k] &= 0x7fff;
            int sum = 0, split = from;
            while (split < to - 1 && 2 * (sum += hist[colors[split]]) < bestCount) split++;
            // The cut falls just past the colour where the running count reaches half, and the
            // clamp keeps at least one colour on each side. Example: counts 1, 1 and 10 (total 12)
            // never reach half before the last colour, so split + 1 is clamped back to to - 1 and
            // the boxes become the first two colours and the last one.
            split = Math.max(from + 1, Math.min(to - 1, split + 1));
            // Shifts the later bounds up by one to open a slot for the new cut.
            System.arraycopy(bounds, best + 1, bounds, best + 2, boxes - best);
            bounds[best + 1] = split;
            boxes++;
        }

        // Each box becomes the pixel-weighted mean of its colours; lut maps a colour to its box.
        int[] lut = new int[1 << 15];
        for (int b = 0; b < boxes; b++) {
            long r = 0, g = 0, bl = 0, total = 0;
            for (int k = bounds[b]; k < bounds[b + 1]; k++) {
                int c = colors[k], w = hist[c];
                r += (long) expand(c >> 10) * w;
                g += (long) expand(c >> 5) * w;
                bl += (long) expand(c) * w;
                total += w;
                lut[c] = first + b;
            }
            // total is never 0, because every colour in a box has a nonzero count.
            setColor(first + b, (int) (r / total) << 16 | (int) (g / total) << 8 | (int) (bl / total));
        }
        colorCount = first + boxes;
        for (int i = 0; i < count; i++) {
            int color = colorAt(rgb, i);
            // Transparent pixels take index 0, and every other pixel takes the box of its 15-bit
            // colour.
            indexedPixels[i] = differentialMode && color == TRANSPARENT_MARKER ? 0 : (byte) lut[reduce(color)];
        }
    }

    private static int widestChannel(int[] colors, int from, int to) {
        int bestShift = 0, bestRange = -1;
        // Shifts 0, 5 and 10 are blue, green and red; on a tie the lower shift is kept.
        for (int shift = 0; shift <= 10; shift += 5) {
            int min = 31, max = 0;
            for (int k = from; k < to; k++) {
                int v = (colors[k] >> shift) & 31;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            if (max - min > bestRange) {
                bestRange = max - min;
                bestShift = shift;
            }
        }
        return bestShift;
    }

    private static int colorAt(byte[] rgb, int pixel) {
        int k = 3 * pixel;
        return (rgb[k] & 0xff) << 16 | (rgb[k + 1] & 0xff) << 8 | (rgb[k + 2] & 0xff);
    }

    private static int reduce(int color) {
        // Keeps the top 5 bits of each channel; for example, 0xff8040 becomes red 31, green 16 and
        // blue 8.
        return (color >> 9) & 0x7c00 | (color >> 6) & 0x3e0 | (color >> 3) & 0x1f;
    }

    private static int expand(int fiveBits) {
        fiveBits &= 31;
        // Copies the top bits into the low three bits, so 31 maps to 255 and 0 maps to 0.
        return fiveBits << 3 | fiveBits >> 2;
    }

    private void setColor(int index, int color) {
        colorTable[3 * index] = (byte) (color >> 16);
        colorTable[3 * index + 1] = (byte) (color >> 8);
        colorTable[3 * index + 2] = (byte) color;
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) out.write((byte) s.charAt(i));
    }
}
