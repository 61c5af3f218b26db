/*
 * Assigns a ViewHolder's button field from the view with id kr_button, throwing if it is absent or
 * not a TextView, and clears it again on unbind.
 */
package com.beltenia.photobender.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beltenia.photobender.R;

public final class SingleChooserDialog$ViewHolder_ViewBinding implements Unbinder {
  private SingleChooserDialog.ViewHolder target;

  public SingleChooserDialog$ViewHolder_ViewBinding(SingleChooserDialog.ViewHolder target,
      View source) {
    this.target = target;

    target.button = Utils.findRequiredViewAsType(source, R.id.kr_button, "field 'button'", TextView.class);
  }

  @Override public void unbind() {
    SingleChooserDialog.ViewHolder target = this.target;
    // A repeated unbind returns here.
    if (target == null) return;
    target.button = null;
    this.target = null;
  }
}
