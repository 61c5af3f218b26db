/*
 * LZW-compresses one frame of 8-bit palette indices into the image-data layout used by GIF: a
 * minimum code size byte, sub-blocks of at most 254 bytes each preceded by its length, and a zero
 * terminator. encode drives compress, which reads pixels through readPixel, looks up
 * prefix-plus-pixel strings in an open-addressed hash table and emits codes through writeCode.
 * writeCode packs variable-width codes into bytes low bit first, widens codes up to 12 bits as the
 * table fills, and passes bytes to writeByte and flushBlock. The progress lives in instance fields
 * that encode and compress reset at their start.
 */
package com.beltenia.photobender.encoder;

import java.io.IOException;
import java.io.OutputStream;

final class LzwEncoder {
    int width, height, pixelsRemaining, minBits, maxBits;
    int maxTableSize;

    /**
     * Parallel tables of hashSize slots: hashTable holds the key (pixel << 12) + prefix, or -1
     * when empty, and codeTable the code given to that string.
     */
    int[] hashTable;
    int[] codeTable;
    int hashSize, nextFreeCode, endCode, clearCode;
    boolean clearFlag = false;
    int accumulator, bitCount, initCodeSize;

    /**
     * masks[n] keeps the low n bits; writeCode uses it to drop bits of accumulator already written
     * out.
     */
    int[] masks = {
        0x0000, 0x0001, 0x0003, 0x0007, 0x000F,
        0x001F, 0x003F, 0x007F, 0x00FF,
        0x01FF, 0x03FF, 0x07FF, 0x0FFF,
        0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF
    };
    int currentIndex;
    int bitSize;
    int maxCode;

    byte[] byteBuffer = new byte[256];
    int bufferCount;
    
    private byte[] pixels;

    LzwEncoder(int width, int height, byte[] pixels, int initCodeSize) {
        this.maxBits = 12;
        this.maxTableSize = 1 << maxBits;
        this.hashTable = new int[5003];
        this.codeTable = new int[5003];
        this.hashSize= 5003;
        this.nextFreeCode = 0;

        this.width = width;
        this.height = height;
        this.pixels = pixels;
        // Code sizes below 2 are raised to 2, so codes start at least 3 bits wide with clear code
        // 4.
        this.initCodeSize = Math.max(2, initCodeSize);
    }

    private void writeByte(byte sample, OutputStream outs) throws IOException {
        byteBuffer[bufferCount++] = sample;
        if (bufferCount >= 254)
            flushBlock(outs);
    }

    final void resetHashTable(int size) {
        for (int i = 0; i < size; i++) hashTable[i] = -1;
    }

    private void flushBlock(OutputStream os) throws IOException {
        if (bufferCount > 0) {
            os.write(bufferCount);
            os.write(byteBuffer, 0, bufferCount);
            bufferCount = 0;
        }
    }
    
    /**
     * Returns the next pixel as 0..255, or -1 once width*height pixels are read.
     */
    final int readPixel() {

        if (pixelsRemaining == 0)
            return -1;

        else
        {
            pixelsRemaining--;
            return pixels[currentIndex++] & 0xff;
        }
    }
    
    /**
     * Example: with 9-bit codes and 3 bits pending, the code is shifted left by 3, 12 bits are
     * pending, one byte is written and 4 bits remain.
     */
    final void writeCode(int code, OutputStream os) throws IOException {
        // Send a code of bitSize bits
        accumulator &= masks[bitCount];

        if (bitCount > 0)
            accumulator |= (code << bitCount);
        else
            accumulator = code;

        bitCount += bitSize;

        while (bitCount >= 8) {
            writeByte((byte) (accumulator & 0xff), os);
            accumulator >>= 8;
            bitCount -= 8;
        }

        // If the next entry is going to be too big for the code size,
        // then increase it, if possible.
        if (nextFreeCode > maxCode || clearFlag) {
            if (clearFlag) {
                maxCode = (1 <<(bitSize = minBits)) - 1;
                clearFlag = false;

            } else {
                bitSize++;
                if (bitSize == maxBits)
                    maxCode = maxTableSize;
                else
                    maxCode = (1 << bitSize) - 1;
            }
        }

        if (code == endCode) {
            // At EOF, write the rest of the buffer.
            while (bitCount > 0) {
                writeByte((byte) (accumulator & 0xff), os);
                accumulator >>= 8;
                bitCount -= 8;
            }

            flushBlock(os);
        }
    }

    /**
     * Writes the image data of one frame: the minimum code size byte, the LZW sub-blocks and the
     * zero-length block terminator.
     */
    final void encode(OutputStream os) throws IOException {
        os.write(initCodeSize);

        pixelsRemaining = width * height;
        currentIndex = 0;

        compress(initCodeSize + 1, os);

        os.write(0);
    }

    private void compress(int initBits, OutputStream os) throws IOException {
        int code, prefix, index, probe, hashShift;
        int key;

        minBits = initBits;
        clearFlag = false;
        bitSize = minBits;
        maxCode = (1 << bitSize) - 1;
        accumulator = 0;
        bitCount = 0;

        // For 8-bit pixels initBits is 9: clear code 256, end code 257, first free code 258.
        clearCode = 1 << (initBits - 1);
        endCode = clearCode + 1;
        nextFreeCode = clearCode + 2;

        bufferCount = 0;

        prefix = readPixel();

        // Hash a pixel and a prefix into the table: the shift spreads the pixel over the table.
        hashShift = 0;
        // For hashSize 5003 the loop counts 4 doublings before reaching 65536, so hashShift is 4
        // and (pixel << 4) ^ prefix stays below 4096, inside the table.
        for (key = hashSize; key < 65536; key *= 2) ++hashShift;
        hashShift = 8 - hashShift;

        resetHashTable(hashSize);

        writeCode(clearCode, os);

        outer:
        while ((code = readPixel()) != -1) {
            key = (code << maxBits) + prefix;
            index = (code << hashShift) ^ prefix;

            if (hashTable[index] == key) {
                prefix = codeTable[index];
                continue;
            } else if (hashTable[index] >= 0) {
                // Secondary hash on a collision.
                probe = hashSize - index;
                // Stepping back by hashSize - index wraps around the table until a matching key or
                // an empty slot; index 0 steps by 1.
                if (index == 0) probe = 1;
                do {
                    if ((index -= probe) < 0) index += hashSize;

                    if (hashTable[index] == key) {
                        prefix = codeTable[index];
                        continue outer;
                    }
                } while (hashTable[index] >= 0);
            }
            // No entry for prefix plus pixel: emit prefix, start a new string at this pixel, and
            // store the longer string in the empty slot just found.
            writeCode(prefix, os);
            prefix = code;
            if (nextFreeCode < maxTableSize) {
                codeTable[index] = nextFreeCode++;
                hashTable[index] = key;
            } else {
                // The table is full: start a new one behind a clear code.
                resetHashTable(hashSize);
                nextFreeCode = clearCode + 2;
                clearFlag = true;
                writeCode(clearCode, os);
            }
        }
        // The last prefix, then the end of the stream.
        writeCode(prefix, os);
        writeCode(endCode, os);
    }
}
