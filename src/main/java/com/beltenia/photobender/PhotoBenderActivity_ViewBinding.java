/*
 * Finds each view PhotoBenderActivity needs by id in the given source view and assigns it to the
 * matching activity field. unbind() sets all of those fields, and then the target, back to null.
 * Every lookup is required, so a layout without one of these ids fails during construction with an
 * error naming the field description.
 */
package com.beltenia.photobender;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beltenia.photobender.view.CfgImageButton;
import com.beltenia.photobender.view.FramesList;
import com.beltenia.photobender.view.PopUpLayout;

public class PhotoBenderActivity_ViewBinding<T extends PhotoBenderActivity> implements Unbinder {
  protected T target;

  public PhotoBenderActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.popupLayout = Utils.findRequiredViewAsType(source, R.id.kr_popup_pane, "field 'popupLayout'", PopUpLayout.class);
    target.toolCfgView = Utils.findRequiredViewAsType(source, R.id.kr_tool_cfg_pane_container, "field 'toolCfgView'", ToolCfgView.class);
    target.frameOptView = Utils.findRequiredViewAsType(source, R.id.kr_frame_time_container, "field 'frameOptView'", FrameOptionsView.class);
    target.animOptionsView = Utils.findRequiredViewAsType(source, R.id.kr_anim_opt_pane, "field 'animOptionsView'", AnimOptionsView.class);
    target.framesList = Utils.findRequiredViewAsType(source, R.id.kr_frames_list, "field 'framesList'", FramesList.class);
    target.drawer = Utils.findRequiredViewAsType(source, R.id.kr_drawer_layout, "field 'drawer'", DrawerLayout.class);
    target.btCfg = Utils.findRequiredViewAsType(source, R.id.kr_btCfg, "field 'btCfg'", CfgImageButton.class);
    target.loadTextureProgress = Utils.findRequiredViewAsType(source, R.id.kr_load_texture_progress, "field 'loadTextureProgress'", ContentLoadingProgressBar.class);
    target.layoutTools = Utils.findRequiredViewAsType(source, R.id.kr_layoutTool, "field 'layoutTools'", ViewGroup.class);
    target.btTools = Utils.findRequiredViewAsType(source, R.id.kr_btTools, "field 'btTools'", ImageButton.class);
    target.btPlay = Utils.findRequiredViewAsType(source, R.id.kr_btPlay, "field 'btPlay'", ImageButton.class);
    // An untyped lookup, so btFrameUndo is assigned as a plain View with no type check.
    target.btFrameUndo = Utils.findRequiredView(source, R.id.kr_btFrameUndo, "field 'btFrameUndo'");
    target.btCurrentFrame = Utils.findRequiredViewAsType(source, R.id.kr_bt_curr_frame, "field 'btCurrentFrame'", Button.class);
    target.btSayThanks = Utils.findRequiredViewAsType(source, R.id.kr_btSayThanks, "field 'btSayThanks'", Button.class);

    // The six tool buttons go into one list in argument order (zoom, move, undo, shrink, stretch,
    // color), so list indexes follow that order. A missing button is reported under 'btListTools'.
    target.btListTools = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.kr_btZoom, "field 'btListTools'", ImageButton.class),
        Utils.findRequiredViewAsType(source, R.id.kr_btToolMove, "field 'btListTools'", ImageButton.class),
        Utils.findRequiredViewAsType(source, R.id.kr_btToolUndo, "field 'btListTools'", ImageButton.class),
        Utils.findRequiredViewAsType(source, R.id.kr_btToolShrink, "field 'btListTools'", ImageButton.class),
        Utils.findRequiredViewAsType(source, R.id.kr_btToolStretch, "field 'btListTools'", ImageButton.class),
        Utils.findRequiredViewAsType(source, R.id.kr_btToolColor, "field 'btListTools'", ImageButton.class));
  }

  @Override public void unbind() {
    T target = this.target;
    // A second unbind returns here because target was cleared the first time.
    if (target == null) return;
    target.popupLayout = null;
    target.toolCfgView = null;
    target.frameOptView = null;
    target.animOptionsView = null;
    target.framesList = null;
    target.drawer = null;
    target.btCfg = null;
    target.loadTextureProgress = null;
    target.layoutTools = null;
    target.btTools = null;
    target.btPlay = null;
    target.btFrameUndo = null;
    target.btCurrentFrame = null;
    target.btSayThanks = null;
    target.btListTools = null;
    // Clearing target last means any later unbind call ends at the null check.
    this.target = null;
  }
}
