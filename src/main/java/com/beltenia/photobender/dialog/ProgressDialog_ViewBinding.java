/*
 * Connects a ProgressDialog's three view fields to the views with matching ids in the inflated
 * layout, failing if a view is absent or of another type, and clears those fields again on unbind.
 */
package com.beltenia.photobender.dialog;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beltenia.photobender.R;

public class ProgressDialog_ViewBinding<T extends ProgressDialog> implements Unbinder {
  protected T target;

  public ProgressDialog_ViewBinding(T target, View source) {
    this.target = target;

    target.progressBar = Utils.findRequiredViewAsType(source, R.id.kr_progress_dlg_progress, "field 'progressBar'", ProgressBar.class);
    target.leftText = Utils.findRequiredViewAsType(source, R.id.kr_progress_dlg_text_left, "field 'leftText'", TextView.class);
    target.rightText = Utils.findRequiredViewAsType(source, R.id.kr_progress_dlg_text_right, "field 'rightText'", TextView.class);
  }

  /**
   * Clears the target's view fields so setMax and setProgress stop touching views; a second call
   * returns early because target is null by then.
   */
  @Override public void unbind() {
    T target = this.target;
    if (target == null) return;
    target.progressBar = null;
    target.leftText = null;
    target.rightText = null;
    this.target = null;
  }
}
