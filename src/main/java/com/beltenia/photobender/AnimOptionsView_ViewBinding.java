/*
 * Binds AnimOptionsView's smoothnessBar field to the seekbar in its layout and clears it on
 * unbind. A second unbind returns early, because target is already null.
 */
package com.beltenia.photobender;

import android.view.View;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class AnimOptionsView_ViewBinding<T extends AnimOptionsView> implements Unbinder {
    protected T target;

    public AnimOptionsView_ViewBinding(T target, View source) {
        this.target = target;
        target.smoothnessBar = Utils.findRequiredViewAsType(source, R.id.kr_anim_opt_seekbar, "field 'smoothnessBar'", SeekBar.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) return;
        target.smoothnessBar = null;
        this.target = null;
    }
}
