/*
 * Converts between a PackedColor's four channels and the float whose raw bits carry them, with red
 * in the lowest byte and alpha in the highest.
 */
package com.beltenia.photobender.encoder;

/**
 * A vertex colour of four 0..255 channels. In a grid it travels as the bits of one float, which GL
 * reads from a native-order (little-endian) buffer as four unsigned bytes: red, green, blue,
 * alpha. Grid.missingValue (0xfeffffff) is therefore white.
 */
public final class PackedColor {

    public int red, green, blue, alpha;

    public PackedColor(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public static void floatToPacked(float value, PackedColor out) {
        final int bits = Float.floatToRawIntBits(value);
        // Because the raw bits are used, even NaN patterns split into four bytes; an alpha that
        // went through packedToFloat always comes back even.
        out.red = bits & 0xff;
        out.green = (bits >>> 8) & 0xff;
        out.blue = (bits >>> 16) & 0xff;
        out.alpha = (bits >>> 24) & 0xff;
    }

    /**
     * The lowest alpha bit is dropped: it is the lowest exponent bit of the float, so the exponent
     * can never be all ones and the result is never a NaN. Opaque white gives Grid.missingValue.
     */
    public static float packedToFloat(PackedColor color) {
        // Each channel is masked to its byte, so values outside 0..255 lose their high bits
        // instead of spilling into the next channel.
        final int bits = (color.red & 0xff)
                | (color.green & 0xff) << 8
                | (color.blue & 0xff) << 16
                | (color.alpha & 0xfe) << 24;
        return Float.intBitsToFloat(bits);
    }
}
