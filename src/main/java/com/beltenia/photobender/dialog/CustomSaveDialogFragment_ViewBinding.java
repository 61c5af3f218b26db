/*
 * Connects each @BindView field of CustomSaveDialogFragment to the view with the matching id in
 * the inflated layout, casting it to the field's type; Utils.findRequiredViewAsType throws an
 * exception naming the field when the view is missing or of another type. ButterKnife.bind in
 * onCreateDialog creates this binding. unbind sets all fourteen fields and the target reference to
 * null and returns early when already unbound, so a second call does nothing.
 */
package com.beltenia.photobender.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beltenia.photobender.R;
import com.beltenia.photobender.view.SizeView;

public class CustomSaveDialogFragment_ViewBinding<T extends CustomSaveDialogFragment> implements Unbinder {
    protected T target;

    /**
     * Every field is required, so a layout lacking any of these ids fails at bind time rather than
     * later at first use.
     */
    public CustomSaveDialogFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.rgType = Utils.findRequiredViewAsType(source, R.id.rgType, "field 'rgType'", RadioGroup.class);
        target.btGif = Utils.findRequiredViewAsType(source, R.id.btGif, "field 'btGif'", RadioButton.class);
        target.btJpg = Utils.findRequiredViewAsType(source, R.id.btJpg, "field 'btJpg'", RadioButton.class);
        target.btPng = Utils.findRequiredViewAsType(source, R.id.btPng, "field 'btPng'", RadioButton.class);
        target.btMp4 = Utils.findRequiredViewAsType(source, R.id.btMp4, "field 'btMp4'", RadioButton.class);
        target.txFps = Utils.findRequiredViewAsType(source, R.id.txDlgFps, "field 'txFps'", TextView.class);
        target.sbFps = Utils.findRequiredViewAsType(source, R.id.sbDlgFps, "field 'sbFps'", SeekBar.class);
        target.txTotal = Utils.findRequiredViewAsType(source, R.id.txDlgTotal, "field 'txTotal'", TextView.class);
        target.rgQuality = Utils.findRequiredViewAsType(source, R.id.radioQuality, "field 'rgQuality'", RadioGroup.class);
        target.animData = Utils.findRequiredViewAsType(source, R.id.kr_animation_data, "field 'animData'", ViewGroup.class);
        target.qualityData = Utils.findRequiredViewAsType(source, R.id.kr_image_quality, "field 'qualityData'", ViewGroup.class);
        target.addFramesInfo = Utils.findRequiredViewAsType(source, R.id.kr_dlg_save_add_frames_info, "field 'addFramesInfo'", TextView.class);
        target.sizeViewMp4 = Utils.findRequiredViewAsType(source, R.id.kr_dialog_save_size_mp4, "field 'sizeViewMp4'", SizeView.class);
        target.sizeViewDefault = Utils.findRequiredViewAsType(source, R.id.kr_custom_size_default, "field 'sizeViewDefault'", SizeView.class);
    }

    @Override
    public void unbind() {
        // Read into a local so the null check and the clearing below use one reference.
        T target = this.target;
        if (target == null) return;
        target.rgType = null;
        target.btGif = null;
        target.btJpg = null;
        target.btPng = null;
        target.btMp4 = null;
        target.txFps = null;
        target.sbFps = null;
        target.txTotal = null;
        target.rgQuality = null;
        target.animData = null;
        target.qualityData = null;
        target.addFramesInfo = null;
        target.sizeViewMp4 = null;
        target.sizeViewDefault = null;
        this.target = null;
    }
}
