/*
 * Wires a click on the view with id kr_dlg_save_list_root to
 * FormatDialogFragment.onBackgroundClick; ButterKnife.bind in onCreateView creates this binding.
 * DebouncingOnClickListener ignores clicks arriving right after one it has handled. unbind removes
 * the click listener and drops both references, and does nothing when already unbound.
 */
package com.beltenia.photobender.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.beltenia.photobender.R;

public class FormatDialogFragment_ViewBinding<T extends FormatDialogFragment> implements Unbinder {
    protected T target;
    /**
     * Kept so unbind can remove the click listener it set.
     */
    private View listRoot;

    public FormatDialogFragment_ViewBinding(final T target, View source) {
        this.target = target;

        // A click on the list root outside any row counts as backing out: it calls
        // onBackgroundClick, which reports onDialogCancelled.
        View listRootView = Utils.findRequiredView(source, R.id.kr_dlg_save_list_root, "method 'onBackgroundClick'");
        listRoot = listRootView;
        listRootView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBackgroundClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        if (this.target == null) return;
        listRoot.setOnClickListener(null);
        listRoot = null;
        this.target = null;
    }
}
