/*
 * Parses comma-joined coordinate tokens from an iterator into a float array, and stops early at
 * the first token without a comma so the caller can handle that operator.
 */
package com.beltenia.steptutorlib.util;

import java.util.ListIterator;

/**
 * Reads the coordinates of SVG path data split into tokens ("m", "276.1,317.3", ...)
 */
public final class SvgPathParser {

    private SvgPathParser() {
    }

    /**
     * Read coordinate pairs
     * @param coords receives x and y of each pair, in order; needs 2 * pairs slots
     * @param pairs number of "x,y" tokens to read
     * @param tokens the tokens, positioned before the next coordinate token
     * @return null when all pairs were read, or the operator token met instead of a pair
     */
    public static String readCoordinates(float[] coords, int pairs, ListIterator<String> tokens) {
        for (int i = 0; i < pairs; i++) {
            String token = tokens.next();
            int comma = token.indexOf(',');
            if (comma < 0) {
                // The operator token has already been consumed by next(), and coords holds only
                // the pairs read before it. With pairs 2 and tokens "1,2" then "l", the result is
                // "l" and only coords[0] and coords[1] are set.
                return token;
            }
            coords[2 * i] = Float.parseFloat(token.substring(0, comma));
            coords[2 * i + 1] = Float.parseFloat(token.substring(comma + 1));
        }
        return null;
    }
}
