package com.beltenia.photobender.view;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.c;

import com.beltenia.photobender.R;

public class SizeView_ViewBinding<T extends SizeView> implements Unbinder {
  protected T target;

  /**
   * Each bound view field of target is assigned from source under its matching layout id.
   */
  public SizeView_ViewBinding(T target, View source) {
    this.target = target;

    target.etWidth = c.a(source, R.id.etDlgWidth, "field 'etWidth'", CustomEditText.class);
    target.etHeight = c.a(source, R.id.etDlgHeight, "field 'etHeight'", CustomEditText.class);
    target.txScale = c.a(source, R.id.txDlgScale, "field 'txScale'", TextView.class);
    target.sbScale = c.a(source, R.id.sbDlgScale, "field 'sbScale'", SeekBar.class);
  }
}
