package com.beltenia.photobender.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.c;

import com.beltenia.photobender.R;
import com.beltenia.photobender.view.SizeView;

/**
 * Looks up each bound view by id in source and assigns it directly to the target's fields. The
 * fields are protected so this class in the same package can reach them. Some ids differ from
 * field names, e.g. txFps is bound to txDlgFps.
 */
public class CustomSaveDialogFragment_ViewBinding<T extends CustomSaveDialogFragment> implements Unbinder {
    protected T target;

    public CustomSaveDialogFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.rgType = c.a(source, R.id.rgType, "field 'rgType'", RadioGroup.class);
        target.btGif = c.a(source, R.id.btGif, "field 'btGif'", RadioButton.class);
        target.btJpg = c.a(source, R.id.btJpg, "field 'btJpg'", RadioButton.class);
        target.btPng = c.a(source, R.id.btPng, "field 'btPng'", RadioButton.class);
        target.btMp4 = c.a(source, R.id.btMp4, "field 'btMp4'", RadioButton.class);
        target.txFps = c.a(source, R.id.txDlgFps, "field 'txFps'", TextView.class);
        target.sbFps = c.a(source, R.id.sbDlgFps, "field 'sbFps'", SeekBar.class);
        target.txTotal = c.a(source, R.id.txDlgTotal, "field 'txTotal'", TextView.class);
        target.rgQuality = c.a(source, R.id.radioQuality, "field 'rgQuality'", RadioGroup.class);
        target.animData = c.a(source, R.id.kr_animation_data, "field 'animData'", ViewGroup.class);
        target.qualityData = c.a(source, R.id.kr_image_quality, "field 'qualityData'", ViewGroup.class);
        target.addFramesInfo = c.a(source, R.id.kr_dlg_save_add_frames_info, "field 'addFramesInfo'", TextView.class);
        target.sizeViewMp4 = c.a(source, R.id.kr_dialog_save_size_mp4, "field 'sizeViewMp4'", SizeView.class);
        target.sizeViewDefault = c.a(source, R.id.kr_custom_size_default, "field 'sizeViewDefault'", SizeView.class);
    }

}
