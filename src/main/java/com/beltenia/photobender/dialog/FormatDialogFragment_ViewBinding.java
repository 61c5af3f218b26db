package com.beltenia.photobender.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.a.a;
import butterknife.a.c;

import com.beltenia.photobender.R;

public class FormatDialogFragment_ViewBinding<T extends FormatDialogFragment> implements Unbinder {
    protected T target;
    private View listRoot;

    public FormatDialogFragment_ViewBinding(final T target, View source) {
        this.target = target;

        // A click on the list root outside any row counts as backing out: it calls
        // onBackgroundClick, which reports onNegative.
        View listRootView = c.a(source, R.id.kr_dlg_save_list_root, "method 'onBackgroundClick'");
        listRoot = listRootView;
        listRootView.setOnClickListener(new a() {
            @Override
            public final void a(View v) {
                target.onBackgroundClick(v);
            }
        });
    }

}
