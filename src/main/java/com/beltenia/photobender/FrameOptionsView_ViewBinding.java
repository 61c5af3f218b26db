/*
 * Fills the panel's two text fields, seek bar and trash button by id from a root view through
 * Butter Knife's required-view lookup, which throws on a missing or mistyped view. unbind nulls
 * them and the target, and a repeated unbind does nothing.
 */
package com.beltenia.photobender;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FrameOptionsView_ViewBinding<T extends FrameOptionsView> implements Unbinder {
  protected T target;

  public FrameOptionsView_ViewBinding(T target, View source) {
    this.target = target;

    target.txFrame = Utils.findRequiredViewAsType(source, R.id.kr_frame_time_frame_idx, "field 'txFrame'", TextView.class);
    target.txSec = Utils.findRequiredViewAsType(source, R.id.kr_frame_time_time_text, "field 'txSec'", TextView.class);
    target.sbSec = Utils.findRequiredViewAsType(source, R.id.kr_frame_time_seekbar, "field 'sbSec'", SeekBar.class);
    target.trash = Utils.findRequiredViewAsType(source, R.id.kr_frame_time_trash, "field 'trash'", ImageButton.class);
  }

  @Override public void unbind() {
    T target = this.target;
    if (target == null) return;
    target.txFrame = null;
    target.txSec = null;
    target.sbSec = null;
    target.trash = null;
    this.target = null;
  }
}
