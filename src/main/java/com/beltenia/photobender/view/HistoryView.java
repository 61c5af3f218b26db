/*
 * Shows a horizontal strip of five equal-width thumbnail slots for the entries of an ImagesHistory
 * and reports taps to an ImageSelectionListener. init builds the slots once. showHistory maps
 * history entries onto slots and decodes the thumbnails that changed on an AsyncTask, then applies
 * them on the main thread in onPostExecute. Each slot's tag holds the ImageInfo it currently
 * shows; isDifferentImage compares against it, and a tap reports it.
 */
package com.beltenia.photobender.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beltenia.photobender.ImagesHistory;
import com.beltenia.photobender.ImagesHistory.ImageInfo;
import com.beltenia.photobender.R;
import com.beltenia.photobender.util.BitmapUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HistoryView extends LinearLayout {
    /**
     * Number of slots; init and showHistory both size their loops from it.
     */
    private static int maxThumbnails = 5;
    ImageSelectionListener imageSelectionListener;
    private int thumbHeight;
    private int thumbWidth;
    private int thumbMargin;
    private ImageView[] thumbnailViews;

    public HistoryView(Context context) {
        super(context);
        init(context);
    }

    public HistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();
        // This gives a 2dp gap and a 48dp square target
        // for thumbnail decoding.
        this.thumbMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, res.getDisplayMetrics());
        this.thumbWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, res.getDisplayMetrics());
        this.thumbHeight = this.thumbWidth;
        thumbnailViews = new ImageView[maxThumbnails];
        OnClickListener imageClickListener = new OnClickListener() {
            public final void onClick(View v) {
                // The tag is null for an empty slot, so the listener can receive null.
                ImageInfo info = (ImageInfo) v.getTag();
                // Runs the strip's own click handling before the listener is called.
                performClick();
                if (imageSelectionListener != null) {
                    imageSelectionListener.onImageSelected(info);
                }
            }
        };
        OnLongClickListener imageLongClickListener = new OnLongClickListener() {
            public final boolean onLongClick(View v) {
                performClick();
                if (imageSelectionListener == null) {
                    // The long click is always consumed, even with no listener set.
                    return true;
                }
                imageSelectionListener.onHistoryLongClick();
                return true;
            }
        };
        ImageView thumbImage;
        for (int i = 0; i < maxThumbnails; i++) {
            thumbImage = new ImageView(context);
            thumbImage.setImageBitmap(null);
            thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbImage.setOnClickListener(imageClickListener);
            thumbImage.setOnLongClickListener(imageLongClickListener);
            thumbImage.setFocusable(true);
            // Slots take the strip's up and down focus targets; only the outer slots take its left
            // and right targets, below.
            thumbImage.setNextFocusDownId(getNextFocusDownId());
            thumbImage.setNextFocusUpId(getNextFocusUpId());
            Drawable bkg = context.getResources().getDrawable(R.drawable.kr_selector_history_preview_bkg);
            // setBackground and setCropToPadding need API 16, so older devices use the deprecated
            // setter and skip cropping.
            if (Build.VERSION.SDK_INT < 16) {
                thumbImage.setBackgroundDrawable(bkg);
            } else {
                thumbImage.setBackground(bkg);
                thumbImage.setCropToPadding(true);
            }
            // Zero width with weight 1 gives every slot an equal share; the left margin on all
            // slots but the first puts the gap only between slots.
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
            if (i > 0) {
                lp.setMargins(thumbMargin, 0, 0, 0);
            }
            addView(thumbImage, lp);
            thumbnailViews[i] = thumbImage;
        }
        getChildAt(0).setNextFocusLeftId(getNextFocusLeftId());
        getChildAt(maxThumbnails - 1).setNextFocusRightId(getNextFocusRightId());
    }

    public final void showHistory(ImagesHistory history) {
        int i;
        List<ImageInfo> imageInfos = history == null ? null : history.imageInfos;
        if (imageInfos != null && imageInfos.size() != 0) {
            // With fewer than five entries, the entries fill the last slots: 3 entries give
            // startFrom 2, so slots 0 and 1 are cleared and the entries go to slots 2 to 4. With 7
            // entries startFrom is 0 and the entries after the fifth are dropped.
            int missingImages = maxThumbnails - imageInfos.size();
            int startFrom = missingImages;
            if (missingImages < 0) {
                startFrom = 0;
            }
            for (i = 0; i < startFrom; i++) {
                thumbnailViews[i].setImageBitmap(null);
                thumbnailViews[i].setTag(null);
            }
            List<String> paths = new LinkedList();
            i = startFrom;
            for (ImageInfo info : imageInfos) {
                if (i >= maxThumbnails) {
                    break;
                } else if (isDifferentImage(thumbnailViews[i], info)) {
                    paths.add(info.path);
                }
                i++;
            }
            final int viewIndexInitialIndex = startFrom;
            final List<ImageInfo> finalInfos = imageInfos;
            final List<String> finalPaths = paths;
            new AsyncTask<Void, Void, Map<String, Bitmap>>() {
                protected final Map<String, Bitmap> doInBackground(Void... params) {
                    Map<String, Bitmap> results = new TreeMap();
                    Options opts;
                    for (String path : finalPaths) {
                        Bitmap bm = null;
                        // Paths ending in mp4 get a video-frame thumbnail; everything else is
                        // decoded as an image.
                        if (path.endsWith("mp4")) {
                            bm = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                        } else {
                            Options bounds = BitmapUtils.readBounds(path);
                            if (bounds == null) {
                                bm = null;
                            } else {
                                opts = new Options();
                                // Reading the bounds first avoids a full-size decode; the sample
                                // size shrinks the image toward the thumbnail target.
                                opts.inSampleSize = BitmapUtils.calculateSampleSize(bounds, thumbWidth, thumbHeight);
                                bm = BitmapFactory.decodeFile(path, opts);
                            }
                        }
                        // A failed decode is stored as null, which later clears its slot; the
                        // TreeMap keyed by path collapses repeated paths.
                        results.put(path, bm);
                    }
                    return results;
                }

                protected final void onPostExecute(Map<String, Bitmap> results) {
                    int i = viewIndexInitialIndex;
                    // Maps the entries onto the same slots as before, now on the main thread. The
                    // check is repeated so slots that already show their entry are left alone; a
                    // differing slot whose path has no bitmap in results is cleared.
                    for (ImageInfo info : finalInfos) {
                        if (i >= maxThumbnails) {
                            break;
                        } else if (HistoryView.isDifferentImage(thumbnailViews[i], info)) {
                            Bitmap bm = results.get(info.path);
                            if (bm == null) {
                                thumbnailViews[i].setImageBitmap(null);
                                thumbnailViews[i].setTag(null);
                            } else {
                                thumbnailViews[i].setImageBitmap(bm);
                                thumbnailViews[i].setTag(info);
                            }
                        }
                        i++;
                    }
                }
            }.execute(new Void[0]);
            return;
        }
        // A null or empty history clears every slot.
        for (ImageView thumb : thumbnailViews) {
            thumb.setImageBitmap(null);
            thumb.setTag(null);
        }
    }

    /**
     * An entry whose path is null never differs, so it is never decoded. Otherwise an empty slot
     * always differs.
     */
    private static boolean isDifferentImage(ImageView view, ImageInfo newImage) {
        ImageInfo imageInfo = (ImageInfo) view.getTag();
        return newImage.path != null && (imageInfo == null || !newImage.path.equals(imageInfo.path));
    }

    public void setOnImageSelected(ImageSelectionListener imageSelectionListener) {
        this.imageSelectionListener = imageSelectionListener;
    }

    public interface ImageSelectionListener {
        void onHistoryLongClick();

        void onImageSelected(ImageInfo imageInfo);
    }
}
