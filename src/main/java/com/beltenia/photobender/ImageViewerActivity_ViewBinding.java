package com.beltenia.photobender;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.a.c;

/**
 * Assigns the toolbar from the view with id kr_toolbar. The field must stay non-private so this
 * class can write it.
 */
public class ImageViewerActivity_ViewBinding<T extends ImageViewerActivity> implements Unbinder {
  protected T target;

  public ImageViewerActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.toolbar = c.a(source, R.id.kr_toolbar, "field 'toolbar'", Toolbar.class);
  }
}
