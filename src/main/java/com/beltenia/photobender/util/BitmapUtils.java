/*
 * Reads image bounds and EXIF orientation, and decodes images from content URIs into bitmaps held
 * under a maximum side length and a pixel budget. loadScaledBitmap reads the bounds first. It
 * sends GIFs with a partial crop to decodeRegionScaled, which decodes the whole image with
 * sampling and then cuts the crop out. Everything else goes to decodeWithSampling, which picks
 * plain power-of-two sampling, a finer decode scaled down, or density scaling. Each decode attempt
 * goes through decodeWithSampleSize or decodeUri, which open a fresh ContentResolver stream and
 * close it afterwards. Crop rectangles can also be stored in file names and parsed back from them
 * through RECT_PATTERN.
 */
package com.beltenia.photobender.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.support.media.ExifInterface;

import com.beltenia.photobender.application.DeviceConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BitmapUtils {
    private static final String TAG = BitmapUtils.class.getSimpleName();
    /**
     * Matches a crop suffix such as "_l10_t20_r300_b400". Each coordinate has one or more digits.
     */
    private static String RECT_PATTERN = "_l(\\d+)_t(\\d+)_r(\\d+)_b(\\d+)";

    /**
     * Decodes only the header, so no pixel memory is allocated, and returns the options with
     * outWidth, outHeight and outMimeType set. Returns null when the URI can't be opened or no
     * positive size was read. The stream goes to IoUtils.close in every case.
     */
    public static BitmapFactory.Options readBounds(Context context, Uri imageUri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(stream, null, options);
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            IoUtils.close(stream);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return options;
    }

    /**
     * Same header-only read for a file path; returns null when no positive size was read.
     */
    public static BitmapFactory.Options readBounds(String pathname) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathname, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return options;
    }

    /**
     * The stream is read here but not closed, so closing it stays with the caller.
     */
    public static BitmapFactory.Options readBounds(InputStream is) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return options;
    }

    /**
     * Decodes imageUri, optionally limited to rect, with the longest side capped and the pixel
     * count held within a memory-derived budget. Returns null when the bounds can't be read or
     * decoding fails.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri imageUri, Rect rect) {
        int maxSide = 2600;
        long maxMemory = 4050000;
        boolean mLowMemory = false;
        DeviceConfig deviceConfig = DeviceConfig.instance;
        Runtime rt = Runtime.getRuntime();
        // 60% of the heap left after a fixed reserve, but never below the default budget
        final long overhead = (long) ((rt.maxMemory() - 1996585L) * 0.6);
        // Example: with a 67108864-byte heap, overhead is (67108864 - 1996585) * 0.6 ≈ 39067367,
        // so that becomes maxMemory; on small heaps maxMemory stays at 4050000.
        if (overhead >= 4050000L) maxMemory = overhead;
        boolean mLowEnd = deviceConfig.isLowMemoryDevice();

        ActivityManager am = (ActivityManager) deviceConfig.context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // A system-wide low-memory state, like a low-memory device, makes decodeWithSampling
        // always take the plain sampling path.
        if (info.lowMemory){ mLowMemory = true; }
        // The side cap drops to the device's maxTextureSize when that is below 2600.
        if ( deviceConfig.maxTextureSize < maxSide) { maxSide = deviceConfig.maxTextureSize; }

        BitmapFactory.Options options = readBounds(context, imageUri);
        if (options == null) return null;

        int w = options.outWidth;
        int h = options.outHeight;

        // Only a GIF with a partial crop goes to decodeRegionScaled; an uncropped GIF and every
        // other type use decodeWithSampling. A rect the size of the image counts as the whole
        // image.
        boolean isGif = options.outMimeType != null && (options.outMimeType.endsWith("gif") || options.outMimeType.endsWith("GIF"));
        boolean wholeImage = rect == null || (rect.width() == w && rect.height() == h);
        Bitmap result;
        if (isGif && !wholeImage) {
            result = decodeRegionScaled(context, imageUri, w, h, rect, maxSide, maxMemory);
        } else {
            result = decodeWithSampling(context, imageUri, options, rect, maxSide, maxMemory, mLowEnd || mLowMemory);
        }
        return result;
    }

    /**
     * Chooses between a single power-of-two sampled decode, a decode at half that sample rescaled
     * to final_size, and density scaling of the whole image. An OutOfMemoryError gets one retry at
     * a coarser or the plain sample size. Returns null when the URI can't be opened or decoding
     * yields nothing.
     */
    private static Bitmap decodeWithSampling(
            Context context, Uri imageUri, BitmapFactory.Options options, Rect regionRect,
            int maxRT, long maxMemory, boolean lowmem) {
        Bitmap result = null;
        System.gc();
        if (options == null) return null;
        Size s = new Size(options.outWidth, options.outHeight);
        // A rect covering the full image is dropped so the plain decoder is used instead of a
        // region decoder.
        if (regionRect != null && regionRect.width() == s.width && regionRect.height() == s.height){regionRect = null;}
        boolean wholeImage = regionRect == null;

        Size region = wholeImage ? s : new Size(regionRect.width(), regionRect.height());
        // final_size keeps the aspect ratio, with the longer side set to maxRT once either side
        // reaches maxRT; e.g. 6000x2000 with maxRT 2600 gives 2600x866.
        Size final_size = new Size(region.width, region.height);
        if (region.width >= maxRT || region.height >= maxRT) {
            if (region.width > region.height) {
                final_size.width = maxRT;
                final_size.height = (maxRT * region.height) / region.width;
            } else {
                final_size.width = (maxRT * region.width) / region.height;
                final_size.height = maxRT;
            }
        }
        // Smallest power of two that brings both region sides within maxRT; for 3000x3000 and
        // maxRT 2600 it is 2, leaving 1500x1500.
        int sample_size = computeSampleSize(region.width, region.height, maxRT, maxRT);

        int sampleWidth = region.width / sample_size;
        int sampleHeight = region.height / sample_size;

        // The size at half the sample, i.e. the finer decode that the resize path later scales
        // down; with sample 1 the sampled size is used unchanged. For 3000x3000 at sample 2 this
        // is 3000x3000.
        int decodeWidth = sample_size < 2 ? sampleWidth : region.width / (sample_size / 2);
        int decodeHeight = sample_size < 2 ? sampleHeight : region.height / (sample_size / 2);

        int screenSize = Math.max(sampleWidth, sampleHeight);
        int resultLargest = Math.max(final_size.width, final_size.height);
        // True when final_size's longest side exceeds the sampled longest side by more than half.
        // Example: final 2600 against sampled 1500 gives 2600 > 2250, so true.
        boolean resultIsLarger = resultLargest > screenSize + screenSize / 2;

        // sample size needed so the decoded region fits into a quarter of the memory budget
        long t = maxMemory / 4;
        long regionPixels = region.width * region.height;
        int memorySampleSize = 1;
        // Example: maxMemory 4050000 gives t = 1012500. A 3000x3000 region has 9,000,000 px;
        // sample 2 still leaves 2,250,000 px, and sample 4 leaves 750x750 = 562500, so
        // memorySampleSize ends at 4.
        if ( regionPixels > t) {
            memorySampleSize = 2;
            long sampledPixels = (region.height / memorySampleSize) * (region.width / memorySampleSize);
            while (sampledPixels > t) {
                memorySampleSize *= 2;
                sampledPixels = (region.height / memorySampleSize) * (region.width / memorySampleSize);
            }
        }

        // Counts the finer decode and the scaled copy that the resize path holds at the same time;
        // reaching t rules that path out.
        int decodePixels = decodeWidth * decodeHeight + final_size.width * final_size.height;
        boolean mayExceedMemoryLimit = decodePixels >= t;
        boolean okayToSample = false;
        // Plain sampling is used in four cases: the side cap needs no more than the memory sample;
        // sampling loses little; a cropped region would be too large for the finer decode; or
        // memory is low.
        if (sample_size <= memorySampleSize || !resultIsLarger || !wholeImage && mayExceedMemoryLimit || lowmem) {
            okayToSample = true;
        }

        if (okayToSample) {
            // Takes the coarser of the two samples, so both the side cap and the memory budget
            // hold; 3000x3000 with samples 2 and 4 decodes at 4, giving 750x750.
            if (sample_size > memorySampleSize) {
                memorySampleSize = sample_size;
            }
            try {
                result = decodeWithSampleSize(context, imageUri, regionRect, memorySampleSize);
            } catch (OutOfMemoryError e) {
                System.gc();
                result = decodeWithSampleSize(context, imageUri, regionRect, memorySampleSize * 2);
            }
        } else {
            try {
                // The two-bitmap total fits the budget: decode at half the sample, scale to
                // exactly final_size, and recycle the intermediate unless createScaledBitmap
                // handed back the same bitmap.
                if (!mayExceedMemoryLimit) {
                    Bitmap bm = decodeWithSampleSize(context, imageUri, regionRect, sample_size / 2);
                    if (bm == null) {
                        result = null;
                    } else {
                        result = Bitmap.createScaledBitmap(bm, final_size.width, final_size.height, false);
                        if (result != bm){bm.recycle();}
                    }
                } else if (wholeImage) {
                    int tw = final_size.width;
                    int th = final_size.height;

                    // If the target still exceeds t pixels, it is shrunk to about t pixels with
                    // the same aspect ratio; e.g. 2600x2600 with t 1012500 gives th = (int)
                    // sqrt(1012500) = 1006 and tw = 1006.
                    if (tw * th > t) {
                        double ss = (double) tw / th;
                        th = (int) Math.sqrt(t / ss);
                        tw = (int) (ss * th);
                    }

                    Size ns = new Size(tw, th);
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inDensity = s.width;
                    decodeOptions.inTargetDensity = ns.width;
                    decodeOptions.inScaled = true;
                    decodeOptions.inMutable = false;
                    result = decodeUri(context, imageUri, null, decodeOptions);
                } else {
                    result = decodeWithSampleSize(context, imageUri, regionRect, sample_size);
                }
            } catch (OutOfMemoryError e) {
                System.gc();
                result = decodeWithSampleSize(context, imageUri, regionRect, sample_size);
            }
        }
        return result;
    }

    /**
     * Decodes the whole image at a sample chosen so that the full image plus the crop fit a
     * quarter of maxMemory and the crop fits maxSide. It then cuts entryRect out, scaled down by
     * that sample. Non-positive w or h are re-read from the URI first.
     */
    private static Bitmap decodeRegionScaled(
            Context context, Uri imageUri, int w, int h, Rect entryRect, int maxSide, long maxMemory) {
        if (w <= 0 || h <= 0) {
            BitmapFactory.Options options = readBounds(context, imageUri);
            if (options == null) return null;
            w = options.outWidth;
            h = options.outHeight;
        }

        int sample_size = 1;

        long t = maxMemory / 4;
        // Example: a 1000x1000 image with a 500x500 crop and t 1012500 totals 1,250,000 px, so
        // sample 2 is tried, giving 250000 + 62500 = 312500, which fits.
        if (h * w + entryRect.width() * entryRect.height() > t) {
            sample_size = 2;
            long sampledPixels = (h / 2) * (w / 2) + (entryRect.width() / 2) * (entryRect.height() / 2);
            while (sampledPixels > t) {
                sample_size *= 2;
                sampledPixels = (h / sample_size) * (w / sample_size)
                        + (entryRect.width() / sample_size) * (entryRect.height() / sample_size);
            }
        }

        // The crop must also fit maxSide after sampling, so the larger of the two samples wins.
        int minSampleSize = computeSampleSize(entryRect.width(), entryRect.height(), maxSide, maxSide);
        if (sample_size < minSampleSize) sample_size = minSampleSize;

        Bitmap decoded;
        try {
            decoded = decodeWithSampleSize(context, imageUri, null, sample_size);
        } catch (OutOfMemoryError e) {
            sample_size *= 2;
            decoded = decodeWithSampleSize(context, imageUri, null, sample_size);
        }

        Bitmap result;
        try {
            // decoded is null when the URI can't be opened; then no crop is attempted and null is
            // returned.
            result = (decoded == null) ? null : cropBitmap(decoded, w, h, entryRect, sample_size);
        } catch (OutOfMemoryError e) {
            // If cutting the crop runs out of memory, the source bitmap is released and the whole
            // decode and crop repeat once at double the sample.
            sample_size *= 2;
            // The crop maps onto a bitmap decoded at the doubled sample.
            decoded.recycle();
            decoded = decodeWithSampleSize(context, imageUri, null, sample_size);
            result = (decoded == null) ? null : cropBitmap(decoded, w, h, entryRect, sample_size);
        }
        return result;
    }

    /**
     * Maps entryRect from source coordinates into the sampled bitmap by the ratio of sampled size
     * to source size, truncating. Example: w 1000 at sample 2 gives ws 500, so a left edge of 101
     * becomes 101 * 500 / 1000 = 50.
     */
    private static Bitmap cropBitmap(Bitmap decoded, int w, int h, Rect entryRect, int sample_size) {
        int ws = w / sample_size;
        int hs = h / sample_size;
        Rect regionScaled = new Rect(
                entryRect.left * ws / w, entryRect.top * hs / h,
                entryRect.right * ws / w, entryRect.bottom * hs / h);
        Bitmap bitmap = Bitmap.createBitmap(decoded, regionScaled.left, regionScaled.top, regionScaled.width(), regionScaled.height());
        return bitmap;
    }

    /**
     * Without rect, decodes the whole stream. With rect, builds a BitmapRegionDecoder over the
     * stream, decodes just that area with the given options, and recycles the decoder afterwards.
     * An IOException yields null, and the stream is left open for the caller.
     */
    private static Bitmap decodeStreamRegion(InputStream inputStream, Rect rect, BitmapFactory.Options options) {
        if (rect == null) {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } else {
            BitmapRegionDecoder regionDecoder = null;
            try {
                regionDecoder = BitmapRegionDecoder.newInstance(inputStream, false);
                return regionDecoder.decodeRegion(rect, options);
            } catch (IOException e) {
                return null;
            } finally {
                if (regionDecoder != null) regionDecoder.recycle();
            }
        }
    }

    /**
     * Every attempt gets fresh options with only the sample size set, so no state carries over
     * between retries.
     */
    private static Bitmap decodeWithSampleSize(Context context, Uri imageUri, Rect regionRect, int sample_size) {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sample_size;
        decodeOptions.inMutable = false;
        return decodeUri(context, imageUri, regionRect, decodeOptions);
    }

    /**
     * Opens a new stream on each call so every decode reads from the start. Returns null when the
     * URI can't be opened, and hands the stream to IoUtils.close afterwards.
     */
    private static Bitmap decodeUri(Context context, Uri imageUri, Rect regionRect, BitmapFactory.Options decodeOptions) {
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(imageUri);
            return decodeStreamRegion(stream, regionRect, decodeOptions);
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            IoUtils.close(stream);
        }
    }

    /**
     * options should come from a bounds read so that outWidth and outHeight are set.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int requestedWidth, int requestedHeight) {
        return computeSampleSize(options.outWidth, options.outHeight, requestedWidth, requestedHeight);
    }

    /**
     * Doubling stops once both sides fit. For example, 6000x2000 with target 2600 gives 4, which
     * leaves 1500x500.
     */
    private static int computeSampleSize(int width, int height, int targetWidth, int targetHeight) {
        int theSampleSize = 1;
        if (height > targetHeight || width > targetWidth) {
            theSampleSize = 2;
            while (height / theSampleSize > targetHeight || width / theSampleSize > targetWidth) {
                theSampleSize *= 2;
            }
        }
        return theSampleSize;
    }

    /**
     * Returns the EXIF orientation tag from the content stream, or ORIENTATION_UNDEFINED when the
     * tag is absent or the data can't be parsed. FileNotFoundException is rethrown, so a missing
     * image stays distinguishable from an image without EXIF.
     */
    public static int readExifOrientation(Context context, Uri uri) throws FileNotFoundException {
        InputStream imageStream = null;
        try {
            imageStream = context.getContentResolver().openInputStream(uri);
            ExifInterface exif = new ExifInterface(imageStream);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            return orientation;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            // unreadable EXIF data: no orientation
            return ExifInterface.ORIENTATION_UNDEFINED;
        } finally {
            IoUtils.close(imageStream);
        }
    }

    /**
     * Checks the file name before EXIF: if the name, from its fourth character on, starts with
     * "_o", the single digit after that prefix is returned. Otherwise the EXIF tag is read, and an
     * undefined or unreadable orientation becomes ORIENTATION_NORMAL, unlike the URI variant.
     */
    public static int readExifOrientation(String pathname) throws FileNotFoundException {
        File dfile = new File(pathname);
        int startindex = dfile.getName().length();
        try {
            String instr = dfile.getName().substring(3, startindex);
            if (instr.startsWith("_o")) {
                // A non-digit after "_o" throws NumberFormatException, which is caught, so the
                // EXIF read below takes over.
                return Integer.parseInt(instr.substring(2, 3));
            }
        } catch (NumberFormatException ne) {
            ne.getMessage();
        }
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(pathname);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            // unreadable EXIF data: no orientation
            orientation = ExifInterface.ORIENTATION_UNDEFINED;
        }
        if (orientation <= 0) orientation = ExifInterface.ORIENTATION_NORMAL;
        return orientation;
    }

    /**
     * Converts the EXIF orientation to 0, 90, 180 or 270 degrees; mirrored and transposed values
     * have no case and also give 0.
     */
    public static int getRotation(Context context, Uri imageUri) throws FileNotFoundException {
        int degree = 0;
        // Both undefined and normal mean no rotation.
        switch (BitmapUtils.readExifOrientation(context, imageUri)) {
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
                degree = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
        }
        return degree;
    }

    /**
     * Returns the first crop suffix found anywhere in filename as a Rect, or null when there is
     * none; digit groups too long for an int also give null. Example: "img_l10_t20_r300_b400.jpg"
     * gives Rect(10, 20, 300, 400).
     */
    public static Rect parseRectFromName(String filename) {
        Pattern p = Pattern.compile(RECT_PATTERN);
        Matcher m = p.matcher(filename);
        Rect bmpRect = null;
        if (m.find()) {
            try {
                bmpRect = new Rect(
                        Integer.parseInt(m.group(1)),
                        Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)),
                        Integer.parseInt(m.group(4)));
            } catch (NumberFormatException ne) {
                bmpRect = null;
            }
        }
        return bmpRect;
    }


    /**
     * Renames savefile to carry rect. Returns the renamed file, or null when the rename fails.
     */
    public static File appendRectToName(File savefile, Rect rect) {
        // Splits only at the last dot, since the lookahead requires that no dot follows; "a.b.jpg"
        // gives name "a.b" and extension ".jpg", and a name without a dot gets an empty extension.
        String[] parts = savefile.getName().split("\\.(?=[^\\.]+$)");
        String name = parts[0];
        String extension = parts.length > 1 ? "." + parts[1] : "";
        // An earlier crop suffix is removed first, so repeated calls replace it instead of
        // stacking; "p_l1_t2_r3_b4.png" with rect (5,6,7,8) becomes "p_l5_t6_r7_b8.png".
        name = name.replaceAll(RECT_PATTERN, "");
        name += "_l" + rect.left + "_t" + rect.top + "_r" + rect.right + "_b" + rect.bottom;
        String nname = name + extension;
        File newfile = new File(savefile.getParent(), nname);
        return savefile.renameTo(newfile) ? newfile : null;
    }
}
