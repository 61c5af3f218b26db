package com.beltenia.photobender.encoder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * GIF-style LZW code writer. Codes grow from minBits up to maxBits = 12, and bytes are emitted
 * least significant bit first in sub-blocks of up to 254 bytes, each preceded by its length.
 */
final class LzwEncoder {
    int width, height, pixelsRemaining, minBits, maxBits;
    int maxTableSize;

    int[] hashTable;
    int[] codeTable;
    int hashSize, nextFreeCode, endCode, clearCode;
    boolean clearFlag = false;
    int accumulator, bitCount, initCodeSize;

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
        // GIF needs a minimum code size of at least 2.
        this.initCodeSize = Math.max(2, initCodeSize);
    }

    private void writeByte(byte sample, OutputStream outs) throws IOException {
        byteBuffer[bufferCount++] = sample;
        if (bufferCount >= 254)
            flushBlock(outs);
    }

    final void resetHashTable(int hASize) {
        // The value -1 marks an empty slot.
        for (int i = 0; i < hASize; i++) hashTable[i] = -1;
    }

    private void flushBlock(OutputStream os) throws IOException {
        if (bufferCount > 0) {
            os.write(bufferCount);
            os.write(byteBuffer, 0, bufferCount);
            bufferCount = 0;
        }
    }
    
    final int readPixel() {

        // pixelsRemaining starts at 0, so this returns -1 until it is set.
        if (pixelsRemaining == 0)
            return -1;

        else
        {
            pixelsRemaining--;
            return pixels[currentIndex++] & 0xff;
        }
    }
    
    final void writeCode(int code, OutputStream os) throws IOException {
        // Send a code of nBits-bits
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
                // At maxBits the width stops growing. Only clearFlag brings it back to minBits.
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
}
