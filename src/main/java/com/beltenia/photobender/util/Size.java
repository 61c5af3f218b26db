/*
 * Mutable width and height pair with value equality, used by BitmapUtils for image, region and
 * target dimensions.
 */
package com.beltenia.photobender.util;

public final class Size {

    public int width, height;

    public Size() {
    }

    public Size(int wdt, int hgt) {
        this.width = wdt;
        this.height = hgt;
    }

    @Override
    public final String toString() {
        return "Size{" +
                "srcWidth=" + width +
                ", srcHeight=" + height +
                '}';
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Size size = (Size) o;
        return this.width == size.width && this.height == size.height;
    }

    @Override
    public final int hashCode() {
        // Equal sizes hash alike; e.g. 3x4 hashes to 31 * 3 + 4 = 97. Changing the fields changes
        // the hash, so don't mutate a Size held as a hash key.
        return 31 * this.width + this.height;
    }
}
