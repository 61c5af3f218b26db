/*
 * Holds a byte array iv together with an optional array of key/value pairs, and measures,
 * compares, hashes and prints the two as one value. Pair exposes every pair as an int key and a
 * long value. The twelve public pair classes each pair a key width (int, short or byte) with a
 * value width (long, int, short or byte) and narrow their inputs by casts when built. Their
 * equality, hash and text all come from PairBase, which works only through key() and value(). The
 * pair classes are inner (non-static), so each needs an enclosing PairTable to create, as in
 * table.new IntIntPair(1, 2).
 */
package com.b.b.entries;

import java.util.Arrays;

public final class PairTable {
    /**
     * Starts as an empty array. getSize reads its length directly, so it must be non-null when
     * getSize is called.
     */
    public byte[] iv = new byte[0];
    /**
     * Null by default. getSize counts null and an empty array alike, as no pairs at all.
     */
    public Pair[] pairs = null;

    // Total size: the iv, plus a header and six units per pair when pairs are present
    public final int getSize() {
        int entrySize = this.iv.length;
        if (this.pairs != null && this.pairs.length > 0) {
            entrySize += 2;
            // Example: an 8-byte iv with 3 pairs gives 8 + 2 + 6 * 3 = 28.
            entrySize += 6 * this.pairs.length;
        }
        return entrySize;
    }

    @Override
    public final boolean equals(Object o) {
        boolean equal = false;
        if (this == o) {
            equal = true;
        } else if (o != null && getClass() == o.getClass()) {
            // getClass() equality is required, so only another PairTable can match.
            PairTable entry = (PairTable) o;
            if (Arrays.equals(this.iv, entry.iv)) {
                // A null pairs array matches only another null. An empty array does not equal null
                // here, although getSize() sizes the two alike.
                if (this.pairs != null) {
                    // Arrays.equals compares element by element through PairBase.equals, so an
                    // IntIntPair(1, 5) does not equal an IntLongPair(1, 5) even though key() and
                    // value() agree.
                    if (Arrays.equals(this.pairs, entry.pairs)) {
                        return true;
                    }
                } else if (entry.pairs == null) {
                    return true;
                }
            }
        }
        // Reaching here means the objects differ, unless they were the same instance.
        return equal;
    }

    @Override
    public final int hashCode() {
        // Null and empty pairs hash differently (Arrays.hashCode gives 0 for null, 1 for an empty
        // array), which keeps the hash in line with equals, where the two also differ.
        return (31 * (this.iv != null ? Arrays.hashCode(this.iv) : 0)) + (this.pairs != null ? Arrays.hashCode(this.pairs) : 0);
    }

    @Override
    public final String toString() {
        // Arrays.toString prints "null" for a missing pairs array, and otherwise each element
        // through PairBase.toString.
        return "Entry{iv=" + com.coremedia.iso.Hex.encodeHex(this.iv) + ", pairs=" + Arrays.toString(this.pairs) + '}';
    }

    /**
     * Gives every pair class value-based equality, hashing and text. The byte constructor ignores
     * its argument and only chains to the private no-argument one.
     */
    private abstract class PairBase implements Pair {
        private PairBase() {
        }

        PairBase(byte b) {
            this();
        }

        @Override
        public boolean equals(Object o) {
            boolean equal = false;
            if (this == o) {
                equal = true;
            } else if (o != null && getClass() == o.getClass()) {
                Pair pair = (Pair) o;
                // Compares the widened values, so a stored short -1 and a stored int -1 would read
                // alike. The getClass() check above still keeps different pair classes apart.
                if (key() == pair.key() && value() == pair.value()) {
                    equal = true;
                }
            }
            return equal;
        }

        @Override
        public int hashCode() {
            // XOR of the upper and lower 32 bits folds the long value into an int. Example: key 2,
            // value 1 gives 31 * 2 + 1 = 63.
            return 31 * key() + (int) (value() ^ (value() >>> 32));
        }

        @Override
        public String toString() {
            // Example output: "P(2|1)".
            return "P(" + key() + "|" + value() + ')';
        }
    }

    /**
     * Stores both arguments at full width, so nothing is lost.
     */
    public final class IntLongPair extends PairBase {
        private int keyPart;
        private long valuePart;

        public IntLongPair(int key, long value) {
            super((byte) 0);
            this.keyPart = key;
            this.valuePart = value;
        }

        @Override
        public final int key() {
            return this.keyPart;
        }

        @Override
        public final long value() {
            return this.valuePart;
        }
    }

    public final class IntIntPair extends PairBase {
        private int keyPart;
        private int valuePart;

        public IntIntPair(int key, long value) {
            super((byte) 0);
            this.keyPart = key;
            // The cast keeps only the low 32 bits: 4294967297L (2^32 + 1) is stored as 1.
            this.valuePart = (int) value;
        }

        @Override
        public final int key() {
            return this.keyPart;
        }

        @Override
        public final long value() {
            return this.valuePart;
        }
    }

    public final class IntShortPair extends PairBase {
        private int keyPart;
        private short valuePart;

        public IntShortPair(int key, long value) {
            super((byte) 0);
            this.keyPart = key;
            // Keeps the low 16 bits as a signed short: 40000 becomes -25536, and value() then
            // returns -25536.
            this.valuePart = (short) ((int) value);
        }

        @Override
        public final int key() {
            return this.keyPart;
        }

        @Override
        public final long value() {
            return this.valuePart;
        }
    }

    public final class IntBytePair extends PairBase {
        private int keyPart;
        private byte valuePart;

        public IntBytePair(int key, long value) {
            super((byte) 0);
            this.keyPart = key;
            // Keeps the low 8 bits as a signed byte: 200 becomes -56.
            this.valuePart = (byte) ((int) value);
        }

        @Override
        public final int key() {
            return this.keyPart;
        }

        @Override
        public final long value() {
            return this.valuePart;
        }
    }

    public final class ShortLongPair extends PairBase {
        private short keyPart;
        private long valuePart;

        public ShortLongPair(int key, long value) {
            super((byte) 0);
            // Key narrowed to 16 bits: 70000 is stored as 4464, and key() widens it back with its
            // sign.
            this.keyPart = (short) key;
            this.valuePart = value;
        }

        @Override
        public final int key() {
            return this.keyPart;
        }

        @Override
        public final long value() {
            return this.valuePart;
        }
    }

    public final class ShortIntPair extends PairBase {
        private short keyPart;
        private int valuePart;

        public ShortIntPair(int key, long value) {
            super((byte) 0);
            this.keyPart = (short) key;
            this.valuePart = (int) value;
        }

        @Override
        public final int key() {
            return this.keyPart;
        }

        @Override
        public final long value() {
            return this.valuePart;
        }
    }

    public final class ShortShortPair extends PairBase {
        private short keyPart;
        private short valuePart;

        public ShortShortPair(int key, long value) {
            super((byte) 0);
            this.keyPart = (short) key;
            this.valuePart = (short) ((int) value);
        }

        @Override
        public final int key() {
            return this.keyPart;
        }

        @Override
        public final long value() {
            return this.valuePart;
        }
    }

    public final class ShortBytePair extends PairBase {
        private short keyPart;
        private byte valuePart;

        public ShortBytePair(int key, long value) {
            super((byte) 0);
            this.keyPart = (short) key;
            this.valuePart = (byte) ((int) value);
        }

        @Override
        public final int key() {
            return this.keyPart;
        }

        @Override
        public final long value() {
            return this.valuePart;
        }
    }

    public final class ByteLongPair extends PairBase {
        private byte keyPart;
        private long valuePart;

        public ByteLongPair(int key, long value) {
            super((byte) 0);
            // Key narrowed to 8 bits: 300 is stored as 44.
            this.keyPart = (byte) key;
            this.valuePart = value;
        }

        @Override
        public final int key() {
            return this.keyPart;
        }

        @Override
        public final long value() {
            return this.valuePart;
        }
    }

    public final class ByteIntPair extends PairBase {
        private byte keyPart;
        private int valuePart;

        public ByteIntPair(int key, long value) {
            super((byte) 0);
            this.keyPart = (byte) key;
            this.valuePart = (int) value;
        }

        @Override
        public final int key() {
            return this.keyPart;
        }

        @Override
        public final long value() {
            return this.valuePart;
        }
    }

    public final class ByteShortPair extends PairBase {
        private byte keyPart;
        private short valuePart;

        public ByteShortPair(int key, long value) {
            super((byte) 0);
            this.keyPart = (byte) key;
            this.valuePart = (short) ((int) value);
        }

        @Override
        public final int key() {
            return this.keyPart;
        }

        @Override
        public final long value() {
            return this.valuePart;
        }
    }

    public final class ByteBytePair extends PairBase {
        private byte keyPart;
        private byte valuePart;

        public ByteBytePair(int key, long value) {
            super((byte) 0);
            this.keyPart = (byte) key;
            this.valuePart = (byte) ((int) value);
        }

        @Override
        public final int key() {
            return this.keyPart;
        }

        @Override
        public final long value() {
            return this.valuePart;
        }
    }

    /**
     * Every implementation widens on read, so callers see int keys and long values whatever the
     * stored width. Any loss happens once, in the constructor.
     */
    public interface Pair {
        int key();

        long value();
    }
}
