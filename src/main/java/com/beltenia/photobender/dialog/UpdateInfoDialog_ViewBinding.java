/*
 * Wires the update and cancel buttons of an UpdateInfoDialog's layout to its onUpdate and
 * onUpdateCancel methods, and detaches them on unbind.
 */
package com.beltenia.photobender.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.beltenia.photobender.R;

public class UpdateInfoDialog_ViewBinding<T extends UpdateInfoDialog> implements Unbinder {
  protected T target;

  private View updateButtonView;

  private View cancelButtonView;

  public UpdateInfoDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.kr_update_button, "method 'onUpdate'");
    updateButtonView = view;
    // The debouncing listener lets one tap through and ignores repeats until it re-enables, so a
    // fast double tap does not start two store launches.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
    		  View v) {
        target.onUpdate(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.kr_cancel_button, "method 'onUpdateCancel'");
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
    		  View v) {
        target.onUpdateCancel(v);
      }
    });
  }

  /**
   * Removes both listeners so the views no longer call into the dialog; a second call returns
   * early.
   */
  @Override public void unbind() {
    if (this.target == null) return;
    updateButtonView.setOnClickListener(null);
    updateButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    this.target = null;
  }
}
