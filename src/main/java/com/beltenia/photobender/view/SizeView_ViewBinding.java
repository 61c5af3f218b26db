/*
 * Binds and releases the four view fields of a SizeView: the constructor finds each one in the
 * source view by id and fails with an error naming the field if it is absent or of another type,
 * and unbind sets them and the target to null.
 */
package com.beltenia.photobender.view;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beltenia.photobender.R;

public class SizeView_ViewBinding<T extends SizeView> implements Unbinder {
  protected T target;

  public SizeView_ViewBinding(T target, View source) {
    this.target = target;

    target.etWidth = Utils.findRequiredViewAsType(source, R.id.etDlgWidth, "field 'etWidth'", CustomEditText.class);
    target.etHeight = Utils.findRequiredViewAsType(source, R.id.etDlgHeight, "field 'etHeight'", CustomEditText.class);
    target.txScale = Utils.findRequiredViewAsType(source, R.id.txDlgScale, "field 'txScale'", TextView.class);
    target.sbScale = Utils.findRequiredViewAsType(source, R.id.sbDlgScale, "field 'sbScale'", SeekBar.class);
  }

  @Override public void unbind() {
    T target = this.target;
    // A second unbind returns here and does nothing.
    if (target == null) return;
    target.etWidth = null;
    target.etHeight = null;
    target.txScale = null;
    target.sbScale = null;
    this.target = null;
  }
}
