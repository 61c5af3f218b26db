/*
 * Assigns the activity's four bound view fields from a root view and clears them again. The
 * constructor looks up each id through Butter Knife's required-view lookup, which throws if a view
 * is missing or of another type. unbind nulls the fields and drops the target, so a second call
 * returns early.
 */
package com.beltenia.photobender;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.theartofdev.edmodo.cropper.CropOverlayView;

public class CropActivity_ViewBinding<T extends CropActivity> implements Unbinder {
  protected T target;

  public CropActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.cropView = Utils.findRequiredViewAsType(source, R.id.kr_image_crop, "field 'cropView'", CropImageView.class);
    target.cropOverlayView = Utils.findRequiredViewAsType(source, R.id.CropOverlayView, "field 'cropOverlayView'", CropOverlayView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.kr_progress, "field 'progressBar'", ContentLoadingProgressBar.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.kr_toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override public void unbind() {
    T target = this.target;
    if (target == null) return;
    target.cropView = null;
    target.cropOverlayView = null;
    target.progressBar = null;
    target.toolbar = null;
    this.target = null;
  }
}
