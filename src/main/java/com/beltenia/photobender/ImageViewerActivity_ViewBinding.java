/*
 * Connects ImageViewerActivity's toolbar field to the toolbar view found by id, and clears it
 * again on unbind.
 */
package com.beltenia.photobender;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ImageViewerActivity_ViewBinding<T extends ImageViewerActivity> implements Unbinder {
  protected T target;

  public ImageViewerActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The lookup is required, so a layout without this id fails here with an error naming
    // 'toolbar'.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.kr_toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override public void unbind() {
    T target = this.target;
    // A second unbind returns here because target was cleared the first time.
    if (target == null) return;
    target.toolbar = null;
    this.target = null;
  }
}
