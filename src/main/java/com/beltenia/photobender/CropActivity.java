/*
 * Lets the user pick a crop rectangle over the image named by the launching intent's data URI and
 * returns it, in full-image pixel coordinates, as the activity result. A background task reads the
 * image bounds, decodes a downsampled bitmap sized for the screen and texture limit, and passes it
 * with its rotation to the crop view. The view works in bitmap pixels, so each rectangle going
 * into or out of it is rescaled by the ratio of full-image size to bitmap size. A two-count latch
 * waits for both the first window focus and the finished load before an animator grows the
 * overlay's crop window. The aspect choice and the crop rectangle survive recreation through the
 * saved state bundle.
 */
package com.beltenia.photobender;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beltenia.photobender.application.AppStats;
import com.beltenia.photobender.application.DeviceConfig;
import com.beltenia.photobender.dialog.SingleChooserDialog;
import com.beltenia.photobender.util.BitmapUtils;
import com.beltenia.photobender.util.IoUtils;
import com.beltenia.photobender.util.Size;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.theartofdev.edmodo.cropper.CropOverlayView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CropActivity extends AppCompatActivity {
  static final String TAG = CropActivity.class.getSimpleName();

  @BindView(R.id.kr_image_crop) protected CropImageView cropView;
  @BindView(R.id.CropOverlayView) protected CropOverlayView cropOverlayView;
  @BindView(R.id.kr_progress) protected ContentLoadingProgressBar progressBar;
  @BindView(R.id.kr_toolbar) protected Toolbar toolbar;

  private Uri imageUri;
  /**
   * Crop rectangle from saved state, in full-image pixels; it is applied only after the bitmap has
   * loaded and its size is known.
   */
  private Rect restoredCropRect;
  /**
   * Full-image size from the bounds read; stays -1 until loadBitmap reads it, which onBackPressed
   * checks before returning a whole-image crop.
   */
  int imageWidth = -1;
  int imageHeight = -1;
  /**
   * Size of the decoded, downsampled bitmap the crop view shows; used with imageWidth/imageHeight
   * to convert rectangles between the two pixel spaces.
   */
  int bitmapWidth = -1;
  int bitmapHeight = -1;
  /**
   * Rectangle applied by the select-all menu item; replaced after loading with the full image
   * bounds.
   */
  Rect defaultCropRect = new Rect(0, 0, 100, 100);
  /**
   * Current aspect type; saved with the instance state and mapped to a chooser position in
   * onOptionsItemSelected.
   */
  int aspectType;

  /**
   * True only on a fresh start; a restored activity, or one that has paused, skips the reveal
   * animation.
   */
  boolean animateOnFocus = false;
  /**
   * Counted down once by the first window focus and once after the loaded bitmap is posted to the
   * view; whichever comes second sees the count reach zero and starts the reveal.
   */
  CountDownLatch readyLatch;
  boolean focusCounted;

  SingleChooserDialog.ChoiceAdapter aspectChooserAdapter = null;
  /**
   * Running image load, set to null once it completes or is cancelled; onBackPressed uses this to
   * tell a finished load from one still in flight.
   */
  AsyncTask cropTask;

  /**
   * Rotation read for the image URI, applied to the crop view as its rotated degrees.
   */
  int imageRotation;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.kr_activity_crop);
    ButterKnife.bind(this);

    setSupportActionBar(toolbar);
    getDelegate().getSupportActionBar().setDisplayShowTitleEnabled(false);
    getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getDelegate().getSupportActionBar().setHomeAsUpIndicator(R.drawable.kr_ic_done_24dp);

    // Restored instance: reuse the saved URI and aspect, and keep the crop rectangle for after the
    // reload.
    if (savedInstanceState != null) {
      imageUri = savedInstanceState.getParcelable("image_uri");
      // 3: free aspect ratio
      aspectType = savedInstanceState.getInt("crop_aspect_type", 3);
      if (savedInstanceState.containsKey("crop_rect_left")) {
        restoredCropRect =
            new Rect(savedInstanceState.getInt("crop_rect_left"), savedInstanceState.getInt("crop_rect_top"),
                savedInstanceState.getInt("crop_rect_right"), savedInstanceState.getInt("crop_rect_bottom"));
      }
      animateOnFocus = false;
    } else {
      imageUri = getIntent().getData();
      aspectType = 3;
      animateOnFocus = true;
    }
    readyLatch = new CountDownLatch(2);

    AppStats.getInstance();
    AppStats.logEvent("image_crop", null);

    // Default result, so leaving by any path that never calls setCropResult reports a cancel.
    setResult(RESULT_CANCELED);
    // Decoding runs off the main thread; onPostExecute and onCancelled run on it and finish the
    // activity on failure or cancel.
    cropTask = new AsyncTask<Uri, Void, LoadedImage>() {
      @Override protected LoadedImage doInBackground(Uri... uris) {
        return loadImage(uris);
      }

      @Override protected void onPostExecute(LoadedImage loadedImage) {
        progressBar.hide();
        if (loadedImage == null) {
          AppStats.getInstance();
          AppStats.logEvent("image_crop_failed", null);
          Toast.makeText(CropActivity.this, R.string.kr_wrong_image_format, Toast.LENGTH_SHORT).show();
          finish();
          return;
        }
        // The select-all target becomes the full image bounds now that loadBitmap has read them.
        defaultCropRect = new Rect(0, 0, imageWidth, imageHeight);
        bitmapWidth = loadedImage.bitmap.getWidth();
        bitmapHeight = loadedImage.bitmap.getHeight();
        imageRotation = loadedImage.rotation;
        cropView.setImageBitmap(loadedImage.bitmap);
        cropView.setRotatedDegrees(imageRotation);
        // Called after setRotatedDegrees, because applyAspectRatio reads the view's rotation to
        // decide whether to swap the original ratio.
        applyAspectRatio(aspectType);
        // A restored crop rect is in full-image pixels; the view takes bitmap pixels.
        if (restoredCropRect != null) {
          // Example: a 4000-wide image shown as a 1000-wide bitmap; a saved left of 1000 becomes
          // 1000*1000/4000 = 250.
          cropView.setCropRect(new Rect(restoredCropRect.left * bitmapWidth / imageWidth,
              restoredCropRect.top * bitmapHeight / imageHeight, restoredCropRect.right * bitmapWidth / imageWidth,
              restoredCropRect.bottom * bitmapHeight / imageHeight));
        }
        cropTask = null;
        if (animateOnFocus) {
          // The countdown is posted to the view's message queue; if window focus has already
          // counted, this brings the latch to zero and starts the reveal with no delay.
          cropView.post(new Runnable() {
            @Override public void run() {
              readyLatch.countDown();
              if (readyLatch.getCount() == 0) {
                animateCropReveal(0);
              }
            }
          });
        }
      }

      @Override protected void onCancelled() {
        cropTask = null;
        progressBar.hide();
        Toast.makeText(CropActivity.this, "Image crop canceled", Toast.LENGTH_SHORT).show();
        finish();
      }

      /**
       * Loads the image and returns it
       */
      private LoadedImage loadImage(Uri... uris) {
        try {
          Uri uri = uris[0];
          Bitmap bitmap = loadBitmap(uri);
          // A failed decode or a cancel during it returns null; an IOException, including the
          // FileNotFoundException loadBitmap can throw, is caught below and also yields null.
          if (bitmap == null || isCancelled()) {
            return null;
          }
          final int rotation = BitmapUtils.getRotation(CropActivity.this, uri);
          return new LoadedImage(bitmap, rotation);
        }
        catch (IOException e) {
          // an unreadable image is reported as a failed load
        }
        return null;
      }
    }.execute(imageUri);
    progressBar.show();
  }

  @Override protected void onPause() {
    super.onPause();
    // A paused activity no longer plays the reveal when focus and load later complete.
    animateOnFocus = false;
  }

  @Override public void onBackPressed() {
    // Load already finished or cancelled: return the crop the view shows, rescaled to full-image
    // pixels.
    if (cropTask == null || cropTask.isCancelled()) {
      Rect cropRect = getScaledCropRect();
      if (cropRect != null) {
        setCropResult(cropRect);
      } else {
        Toast.makeText(this, "Wrong crop rectangle", Toast.LENGTH_SHORT).show();
      }
    } else {
      // Still loading: stop the task and, if the image bounds were already read, return the whole
      // image as the crop.
      cropTask.cancel(true);
      if (imageWidth > 0 && imageHeight > 0) {
        setCropResult(new Rect(0, 0, imageWidth, imageHeight));
      }
    }
    // The result set above travels with the finishing activity.
    super.onBackPressed();
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    // Only the first focus counts down, so a focus regained while loading can't reveal early.
    if (hasFocus && !focusCounted) {
      focusCounted = true;
      readyLatch.countDown();
      if (animateOnFocus && readyLatch.getCount() == 0) {
        animateCropReveal(200);
      }
    }
  }

  /**
   * Reads the image size and decodes a bitmap downsampled to fit the screen and the texture size limit
   */
  private Bitmap loadBitmap(Uri imageUri) throws FileNotFoundException {
    InputStream is = null;
    Bitmap bmp = null;
    // When the bounds cannot be read, no decode happens, null is returned and
    // imageWidth/imageHeight stay at -1.
    BitmapFactory.Options options = BitmapUtils.readBounds(this, imageUri);
    if (options != null) {
      imageWidth = options.outWidth;
      imageHeight = options.outHeight;
      int outWidth = options.outWidth;
      int outHeight = options.outHeight;
      int maxTextureSize = DeviceConfig.instance.maxTextureSize;
      // A reported texture size of 0 falls back to 2048; any other value is capped at 4096.
      int textureLimit = maxTextureSize == 0 ? 2048 : Math.min(maxTextureSize, 4096);
      Display display = getWindowManager().getDefaultDisplay();
      Point displaySize = new Point();
      display.getSize(displaySize);
      Size screenSize = new Size(displaySize.x, displaySize.y);
      int screenWidth = screenSize.width;
      int screenHeight = screenSize.height;
      // match the screen orientation to the image orientation
      if (outWidth > outHeight && screenSize.width < screenSize.height
          || outWidth < outHeight && screenSize.width > screenSize.height) {
        screenWidth = screenSize.height;
        screenHeight = screenSize.width;
      }
      // Example: a 4000x3000 image on a 1080x1920 screen swaps the screen to 1920x1080; with a
      // 4096 limit this gives 1920x1080, so maxSize is 1920 for both bounds.
      Size sizeLimit = new Size(Math.min(textureLimit, Math.min(outWidth, screenWidth)),
          Math.min(textureLimit, Math.min(outHeight, screenHeight)));
      int maxSize = Math.max(sizeLimit.width, sizeLimit.height);
      int sampleSize = BitmapUtils.calculateSampleSize(options, maxSize, maxSize);

      BitmapFactory.Options decOpts = new BitmapFactory.Options();
      decOpts.inSampleSize = sampleSize;

      // The stream is closed whether decoding succeeds or throws.
      try {
        is = getContentResolver().openInputStream(imageUri);
        bmp = BitmapFactory.decodeStream(is, null, decOpts);
      } finally {
        IoUtils.closeQuietly(is);
      }
    }
    return bmp;
  }

  /**
   * Saves the crop in full-image pixels, because the bitmap size after recreation can differ when
   * the screen size used for decoding changes.
   */
  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Rect cropRect = getScaledCropRect();
    outState.putParcelable("image_uri", imageUri);
    outState.putInt("crop_aspect_type", aspectType);
    // With no crop rectangle no rect keys are written, and onCreate then restores none.
    if (cropRect != null) {
      outState.putInt("crop_rect_left", cropRect.left);
      outState.putInt("crop_rect_top", cropRect.top);
      outState.putInt("crop_rect_right", cropRect.right);
      outState.putInt("crop_rect_bottom", cropRect.bottom);
    }
  }

  /*Menu*/

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.kr_crop, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = true;
    int id = item.getItemId();
    switch (id) {
      // The up button shows a done icon: accept the current crop and finish.
      case android.R.id.home:
        Rect cropRect = getScaledCropRect();
        if (cropRect != null) {
          setCropResult(cropRect);
        }
        finish();
        break;

      case R.id.kr_crop_action_select_all:
        // keep the original aspect ratio, anything else becomes free
        int aspect = 3;
        switch (aspectType) {
          case 0:
            aspect = 0;
            break;
        }
        applyAspectRatio(aspect);
        cropView.setAutoZoomEnabled(false);
        cropView.setCropRect(defaultCropRect);
        cropView.setAutoZoomEnabled(true);
        break;

      case R.id.kr_crop_action_aspect_ratio:
        // The chooser adapter is built once and reused on later openings.
        if (aspectChooserAdapter == null) {
          List<SingleChooserDialog.SingleChoice> aspects = Arrays.asList(
              new SingleChooserDialog.SingleChoice("16:9", R.drawable.kr_aspect_16_9_24dp),
              new SingleChooserDialog.SingleChoice(getString(R.string.kr_crop_aspect_square),
                  R.drawable.kr_aspec_square_24dp),
              new SingleChooserDialog.SingleChoice(getString(R.string.kr_crop_aspect_original),
                  R.drawable.kr_aspect_original_24dp),
              new SingleChooserDialog.SingleChoice(getString(R.string.kr_crop_aspect_free),
                  R.drawable.kr_aspect_free_24dp));
          aspectChooserAdapter = new SingleChooserDialog.ChoiceAdapter(this, aspects);
        }
        // position of the current aspect type in the chooser list
        int checked;
        switch (aspectType) {
          case 1:
            checked = 0;
            break;
          case 2:
            checked = 1;
            break;
          case 0:
            checked = 2;
            break;
          case 3:
            checked = 3;
            break;
          default:
            throw new IllegalArgumentException("Wrong aspect ratio type");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setTitle(R.string.kr_crop_aspect_ratio);
        builder.setSingleChoiceItems(aspectChooserAdapter, checked, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // Chooser positions 0-3 (16:9, square, original, free) map back to aspect types 1, 2,
            // 0, 3, the inverse of the switch above.
            switch (which) {
              case 0:
                applyAspectRatio(1);
                break;

              case 1:
                applyAspectRatio(2);
                break;

              case 2:
                applyAspectRatio(0);
                break;

              case 3:
                applyAspectRatio(3);
                break;
            }
            dialog.dismiss();
          }
        });
        builder.show();
        break;

      default:
        consumed = super.onOptionsItemSelected(item);
    }
    return consumed;
  }

  /**
   * Result extras use the same key names as the saved instance state, with the image URI as the
   * data.
   */
  private void setCropResult(Rect cropRect) {
    Intent result = new Intent();
    result.putExtra("crop_rect_left", cropRect.left);
    result.putExtra("crop_rect_top", cropRect.top);
    result.putExtra("crop_rect_right", cropRect.right);
    result.putExtra("crop_rect_bottom", cropRect.bottom);
    result.setData(imageUri);
    setResult(RESULT_OK, result);
  }

  /**
   * Converts the view's crop from bitmap pixels to full-image pixels with integer math, e.g. a
   * left of 250 on a 1000-wide bitmap of a 4000-wide image gives 250*4000/1000 = 1000. Returns
   * null when the view has no crop rectangle.
   */
  private Rect getScaledCropRect() {
    Rect cropRect = cropView.getCropRect();
    if (cropRect == null) return null;
    return new Rect(cropRect.left * imageWidth / bitmapWidth, cropRect.top * imageHeight / bitmapHeight,
        cropRect.right * imageWidth / bitmapWidth, cropRect.bottom * imageHeight / bitmapHeight);
  }

  /**
   * Aspect types: 0 original, 1 16:9, 2 square, 3 free
   */
  final void applyAspectRatio(int type) {
    aspectType = type;
    // True for rotations of 90 or 270: (90+90)%180 == 0, while 0 gives 90%180 = 90. In that case
    // the original ratio is set as height:width to match the rotated display.
    boolean portrait = (cropView.getRotatedDegrees() + 90) % 180 == 0;
    switch (type) {
      case 0:
        if (portrait) {
          cropView.setAspectRatio(bitmapHeight, bitmapWidth);
        } else {
          cropView.setAspectRatio(bitmapWidth, bitmapHeight);
        }
        break;
      case 2:
        cropView.setAspectRatio(1, 1);
        break;
      case 1:
        cropView.setAspectRatio(16, 9);
        break;
      case 3:
        // Free mode turns the fixed ratio off instead of setting a ratio.
        cropView.setFixedAspectRatio(false);
        break;
      default:
        throw new IllegalArgumentException("Wrong aspect ratio type");
    }
  }

  @Keep public void setCropScale(float scale) {
    mCropScale = scale;
    mScaledRect.set(mStartRect.left, mStartRect.top, mStartRect.left + mStartRect.width() * scale,
        mStartRect.top + mStartRect.height() * scale);
    cropOverlayView.setCropWindowRect(mScaledRect);
    cropOverlayView.invalidate();
  }

  /**
   * Crop window captured when the reveal starts; the full size the animation grows towards.
   */
  private RectF mStartRect = new RectF();
  private RectF mScaledRect = new RectF();
  private float mCropScale = 1;

  @Keep public float getCropScale() {
    return mCropScale;
  }

  /**
   * Captures the overlay's current crop window as the final size, then animates cropScale from 0.1
   * to 1 over 400 ms after the given delay: 0 when the load finishes last, 200 when window focus
   * comes last.
   */
  private void animateCropReveal(final long delay) {
    mStartRect.set(cropOverlayView.getCropWindowRect());
    // Hidden until onAnimationStart, so the full-size window is not shown during the start delay.
    cropOverlayView.setVisibility(View.INVISIBLE);

    ObjectAnimator rectAnim = ObjectAnimator.ofFloat(this, "cropScale", 0.1f, 1f);
    rectAnim.setStartDelay(delay);
    rectAnim.setDuration(400);
    rectAnim.setInterpolator(new AccelerateDecelerateInterpolator());
    rectAnim.addListener(new Animator.AnimatorListener() {

      // Whether the animation ends or is cancelled, the overlay is enabled again and its
      // guidelines go back to showing only on touch.
      @Override public void onAnimationEnd(Animator arg0) {
        cropOverlayView.setEnabled(true);
        cropOverlayView.setVisibility(View.VISIBLE);
        cropOverlayView.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
      }

      @Override public void onAnimationCancel(Animator arg0) {
        cropOverlayView.setEnabled(true);
        cropOverlayView.setVisibility(View.VISIBLE);
        cropOverlayView.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
      }

      @Override public void onAnimationRepeat(Animator arg0) {
      }

      // During the animation the overlay is visible but disabled, with guidelines always drawn.
      @Override public void onAnimationStart(Animator arg0) {
        cropOverlayView.setEnabled(false);
        cropOverlayView.setVisibility(View.VISIBLE);
        cropOverlayView.setGuidelines(CropImageView.Guidelines.ON);
      }
    });
    rectAnim.start();
  }

  /**
   * Pairs the decoded bitmap with the rotation read for its URI, passed from the background task
   * to onPostExecute.
   */
  final class LoadedImage {
    final Bitmap bitmap;
    final int rotation;

    LoadedImage(Bitmap bitmap, int rotation) {
      this.bitmap = bitmap;
      this.rotation = rotation;
    }
  }
}
