/*
 * setup wires the pane's controls to the UndoTool, MoveTool and ColorTool that the GridEditor
 * holds. showFor then points the size seek bar at one tool and loads the controls from the tools'
 * current state before showing the pane. Every control change writes straight into a tool, so
 * nothing is applied or undone on close. setup must run before showFor, dismiss or canDismiss,
 * since these use the views it looks up.
 */
package com.beltenia.photobender;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.beltenia.photobender.application.GridEditor;
import com.beltenia.photobender.encoder.PackedColor;
import com.beltenia.photobender.tool.ColorTool;
import com.beltenia.photobender.tool.MoveTool;
import com.beltenia.photobender.tool.Tool;
import com.beltenia.photobender.tool.UndoTool;
import com.beltenia.photobender.util.IoUtils;
import com.beltenia.photobender.view.PopUpLayout;
import com.beltenia.photobender.view.RingView;

/**
 * Tool configuration pane (kr_tool_cfg_pane) in its container: the size of the tool it is shown
 * for, previewed by a ring, the undo tool's rubber mode, the move tool's continue switch and the
 * colour tool's colour. A tap on the popup layout around it closes it.
 */
public class ToolCfgView extends FrameLayout implements PopUpLayout.Dismissible {

    /** Colour choices; the first is the colour tool's default. */
    private static final int[] colors = {0x5e0000, 0xffd600, 0x2e7d32, 0x1565c0, 0x6a1b9a, 0x000000};

    /**
     * dismiss hides only this inner pane, not the ToolCfgView itself.
     */
    private View pane;
    private SeekBar toolSize;
    private RadioGroup rubberMode;
    private CompoundButton moveContinue;
    private RingView ringSize;

    private UndoTool undoTool;
    private MoveTool moveTool;

    /** The tool whose size the seek bar sets. */
    private Tool tool;

    public ToolCfgView(Context context) {
        super(context);
    }

    public ToolCfgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolCfgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Binds the controls to the editor's tools. Call once, after the layout is set.
     */
    public final void setup(GridEditor editor) {
        undoTool = (UndoTool) editor.findTool(UndoTool.class);
        moveTool = (MoveTool) editor.findTool(MoveTool.class);
        final ColorTool colorTool = (ColorTool) editor.findTool(ColorTool.class);
        // Until showFor picks another tool, the seek bar resizes the tool that was active at setup
        // time.
        tool = editor.getActiveTool();

        pane = findViewById(R.id.kr_tool_cfg_pane);
        ringSize = (RingView) findViewById(R.id.kr_ring_size);
        ringSize.setAutoAdjust(true);

        toolSize = (SeekBar) findViewById(R.id.kr_seekbar_toolsize);
        // Sizes run from 0 to 99, which showSize turns into a ring radius of 4 to 43.6 dp.
        toolSize.setMax(99);
        toolSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so the setProgress call in showFor also lands here and
                // writes the tool's own size back to it.
                tool.setSize(progress);
                showSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        rubberMode = (RadioGroup) findViewById(R.id.kr_radio_rubber_mode);
        rubberMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each radio option keeps one kind of restore: the colour option restores only
                // colour, the position option only position, and any other option restores both.
                undoTool.setRestorePosition(checkedId != R.id.kr_radio_rubber_color);
                undoTool.setRestoreColor(checkedId != R.id.kr_radio_rubber_position);
            }
        });

        moveContinue = (CompoundButton) findViewById(R.id.kr_switch_move_continue);
        moveContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                moveTool.setEnabled(isChecked);
            }
        });

        LinearLayout colorChoices = (LinearLayout) findViewById(R.id.kr_color_choices);
        // Swatches are 28 dp squares with 4 dp on every side, converted to pixels for the layout
        // params.
        final int side = (int) IoUtils.dpToPx(getContext(), 28);
        final int margin = (int) IoUtils.dpToPx(getContext(), 4);
        for (final int rgb : colors) {
            View choice = new View(getContext());
            // The table holds bare RGB, so the alpha byte is added to make the swatch opaque.
            choice.setBackgroundColor(0xff000000 | rgb);
            choice.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a swatch gives the colour tool an opaque PackedColor of that RGB,
                    // and no swatch is marked as the chosen one.
                    colorTool.setColor(new PackedColor(Color.red(rgb), Color.green(rgb), Color.blue(rgb), 255));
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
            params.setMargins(margin, margin, margin, margin);
            colorChoices.addView(choice, params);
        }
    }

    /**
     * Opens the pane with the seek bar on the given tool's size and the controls on the tools'
     * current settings.
     */
    public final void showFor(Tool tool) {
        // The tool is swapped before setProgress, because the seek bar listener sizes whichever
        // tool this field holds at that moment.
        this.tool = tool;
        toolSize.setProgress(tool.getSize());
        showSize(tool.getSize());
        // Reverses the mapping in setup: restore position off checks the colour option, restore
        // colour off checks the position option, and both on checks radioRubber. When both are
        // off, the colour option is checked.
        if (!undoTool.isRestorePosition()) {
            rubberMode.check(R.id.kr_radio_rubber_color);
        } else if (!undoTool.isRestoreColor()) {
            rubberMode.check(R.id.kr_radio_rubber_position);
        } else {
            rubberMode.check(R.id.radioRubber);
        }
        moveContinue.setChecked(moveTool.isEnabled());
        pane.setVisibility(VISIBLE);
    }

    private void showSize(int size) {
        // Example: a size of 10 gives a radius of 4 + 4 = 8 dp.
        ringSize.setRadius(IoUtils.dpToPx(getContext(), 4 + 0.4f * size));
    }

    @Override
    public void dismiss() {
        pane.setVisibility(GONE);
    }

    @Override
    public boolean canDismiss() {
        return pane.getVisibility() == VISIBLE;
    }
}
