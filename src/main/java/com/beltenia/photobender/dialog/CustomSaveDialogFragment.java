/*
 * Builds a save dialog where the user picks an output type (GIF, JPG, PNG or MP4), an output size
 * and, for animations, a frame count, then reports the choice to the host activity through
 * SaveListener. onCreate reads the limits from the argument Bundle. onCreateDialog inflates and
 * binds the layout, builds the ascending frame-count list behind the seek bar and sets the size
 * views' limits through computeSizes. The positive button runs submit, which maps the checked
 * widgets to numeric codes. updateForType switches which option groups are visible and, without
 * animation, blocks GIF and MP4 by disabling the save button. The listener is taken from the
 * activity in onAttach and cleared in onDetach, so each call on it checks for null.
 */
package com.beltenia.photobender.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beltenia.photobender.R;
import com.beltenia.photobender.util.Size;
import com.beltenia.photobender.view.SizeView;

import java.util.ArrayList;

public class CustomSaveDialogFragment extends DialogFragment {

    /**
     * Callbacks the host activity must implement: FormatDialogFragment calls onCustomRequested
     * when its custom row is picked, and onSaveRequested carries the final choice, with
     * compressionType being the numeric type code set in submit or in a FormatItem.
     */
    public interface SaveListener extends ActionCallbacks {
        void onCustomRequested();

        void onSaveRequested(int compressionType, int width, int height, float fps, int totalFrames, int quality, boolean smoothEnabled);
    }

    @BindView(R.id.rgType)
    protected RadioGroup rgType;
    @BindView(R.id.btGif)
    protected RadioButton btGif;
    @BindView(R.id.btJpg)
    protected RadioButton btJpg;
    @BindView(R.id.btPng)
    protected RadioButton btPng;
    @BindView(R.id.btMp4)
    protected RadioButton btMp4;
    @BindView(R.id.txDlgFps)
    protected TextView txFps;
    @BindView(R.id.sbDlgFps)
    protected SeekBar sbFps;
    @BindView(R.id.txDlgTotal)
    protected TextView txTotal;
    @BindView(R.id.radioQuality)
    protected RadioGroup rgQuality;
    @BindView(R.id.kr_animation_data)
    protected ViewGroup animData;
    @BindView(R.id.kr_image_quality)
    protected ViewGroup qualityData;
    @BindView(R.id.kr_dlg_save_add_frames_info)
    protected TextView addFramesInfo;
    @BindView(R.id.kr_dialog_save_size_mp4)
    protected SizeView sizeViewMp4;
    @BindView(R.id.kr_custom_size_default)
    protected SizeView sizeViewDefault;
    private AlertDialog dialog;
    /**
     * Positive button, looked up only once the dialog is shown, so it is still null while
     * onCreateDialog runs updateForType; updateForType checks for that.
     */
    protected Button saveButton;
    /**
     * Strictly ascending frame counts; the seek bar progress is an index into this list, and a
     * count divided by totalTime gives the frame rate.
     */
    private ArrayList<Integer> fpsList;
    private int maxFps;
    /**
     * Duration the frame counts are spread over; each fps value shown or submitted is a frame
     * count divided by it.
     */
    private float totalTime;
    /**
     * When false, choosing GIF or MP4 shows the add-frames hint and disables saving instead of
     * showing their options.
     */
    protected boolean animationEnabled = false;
    SaveListener listener;
    private int minWidth;
    private int minHeight;
    private int maxWidth;
    private int maxHeight;
    /**
     * Requested starting frame rate, used only to choose the initial seek bar position.
     */
    private int fps;
    private int maxWidthMp4;
    private int maxHeightMp4;
    /**
     * Granularity of the MP4 width and height; both MP4 limits are rounded to multiples of it.
     */
    private int sizeStepMp4;

    public CustomSaveDialogFragment() {
    }


    /**
     * Holder for the argument Bundle that onCreate reads; its constructor presets
     * animation_enabled to false, and any int or float key left unset reads as 0 there.
     */
    public static final class SaveArgs {
        public Bundle bundle = new Bundle(16);

        public SaveArgs() {
            bundle.putBoolean("animation_enabled", false);
        }
    }


    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the object returned by getActivity()
        // implements SaveListener.
        listener = (SaveListener) getActivity();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are required: a fragment created without them fails on this first read.
        animationEnabled = args.getBoolean("animation_enabled");
        fps = args.getInt("fps");
        maxFps = args.getInt("max_fps");
        maxWidth = args.getInt("max_width");
        minWidth = args.getInt("min_width");
        maxHeight = args.getInt("max_height");
        minHeight = args.getInt("min_height");
        maxWidthMp4 = args.getInt("max_width_mp4");
        maxHeightMp4 = args.getInt("max_height_mp4");
        sizeStepMp4 = args.getInt("size_step_mp4");
        // A missing, zero or negative step becomes 1, since computeSizes divides by it.
        if (sizeStepMp4 <= 0) {
            sizeStepMp4 = 1;
        }
        totalTime = args.getFloat("total_time");

        // setStyle has to run before the dialog is created, which is why it sits in onCreate
        // rather than onCreateDialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_AlertDialog);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog built below becomes its host through
        // setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.kr_dialog_save_custom, null, false);
        ButterKnife.bind(this, view);
        View.OnClickListener btnTypeListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                int id = v.getId();
                updateForType(id);
            }
        };
        btGif.setOnClickListener(btnTypeListener);
        btJpg.setOnClickListener(btnTypeListener);
        btPng.setOnClickListener(btnTypeListener);
        btMp4.setOnClickListener(btnTypeListener);
        SeekBar.OnSeekBarChangeListener seekBarFPSListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Passing null keeps this from calling setProgress again from inside the seek
                // bar's own callback.
                updateFpsLabels(progress, null);
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
        sbFps.setOnSeekBarChangeListener(seekBarFPSListener);


        // frame counts selectable on the seek bar, starting at 2
        fpsList = new ArrayList<Integer>(maxFps);
        fpsList.add(2);
        // Adds round(totalTime * i) for i = 1..maxFps only when it exceeds the last kept count;
        // with totalTime 2.0 and maxFps 5 the list becomes [2, 4, 6, 8, 10], i.e. 1 to 5 fps.
        for (int i = 1; i <= maxFps; i++) {
            int prev = fpsList.get(fpsList.size() - 1);
            int lower = Math.round(totalTime * i);
            if (lower > prev) {
                fpsList.add(lower);
            }
        }
        // One seek bar step per list entry, so progress 0..size-1 indexes fpsList directly.
        sbFps.setMax(fpsList.size() - 1);

        // The initial type follows animationEnabled; updateForType is called directly because
        // setChecked does not fire the buttons' click listener.
        if (animationEnabled) {
            btGif.setChecked(true);
            updateForType(R.id.btGif);
        } else {
            btJpg.setChecked(true);
            updateForType(R.id.btJpg);
        }


        // Both size views enable or disable the save button as the entered size becomes valid or
        // invalid.
        SizeView.SizeChangedListener sizeChangedListener = new SizeView.SizeChangedListener() {
            @Override
            public final void onSizeChanged(boolean valid) {
                saveButton.setEnabled(valid);
            }
        };
        // setup default size view
        {
            Size minSize = new Size();
            Size maxSize = new Size();
            // A step of 2 keeps the default width and height even.
            computeSizes(minWidth, minHeight, maxWidth, maxHeight, 2, minSize, maxSize);
            sizeViewDefault.setLimits(minSize.width, minSize.height, maxSize.width, maxSize.height, 2);
            sizeViewDefault.setScale(0.4);
            sizeViewDefault.setAdjustDimension(true);
            sizeViewDefault.setOnSizeChangedListener(sizeChangedListener);
        }
        // setup mp4 size view
        {
            // MP4 is offered only when both MP4 limits are positive; otherwise its radio button is
            // removed from the layout with GONE.
            boolean hasSizeMp4 = maxWidthMp4 > 0 && maxHeightMp4 > 0;
            if (hasSizeMp4) {
                int step = sizeStepMp4;
                Size minSize = new Size();
                Size maxSize = new Size();
                computeSizes(minWidth, minHeight, maxWidthMp4, maxHeightMp4, step, minSize, maxSize);
                sizeViewMp4.setLimits(minSize.width, minSize.height, maxSize.width, maxSize.height, step);
                sizeViewMp4.setScale(0.4);
                sizeViewMp4.setAdjustDimension(true);
                sizeViewMp4.setOnSizeChangedListener(sizeChangedListener);
                btMp4.setVisibility(View.VISIBLE);
            } else {
                btMp4.setVisibility(View.GONE);
            }
        }


        // Places the seek bar at the first frame count reaching the requested fps and fills both
        // labels.
        int fpsIndex = findFpsIndex(fps);
        updateFpsLabels(fpsIndex, sbFps);


        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before submit reads the widgets and reports to the
                // listener.
                dismiss();
                submit();
            }
        };
        dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // dismiss() alone does not call onCancel, so it is invoked here to send
                        // onDialogCancelled for the cancel button as well.
                        onCancel(dialog);
                        dismiss();
                    }
                })
                .setPositiveButton(R.string.kr_dlg_save, clickListener)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only after the dialog is shown, hence the lookup in
                // onShow.
                saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            }
        });
        return dialog;
    }

    /**
     * Rounds the maximum down to a multiple of step, divides it by the largest whole factor that
     * fits either minimum, then moves each minimum dimension up to the next multiple of step (a
     * full step up when already a multiple). Example: max 1000x750, min 100x100, step 2: max stays
     * 1000x750, scaleMin = max(10, 7) = 10, minimum 100x75 becomes 102x76. Results go into the
     * passed Size objects.
     */
    private static void computeSizes(int minWidth, int minHeight, int maxWidth, int maxHeight, int step, Size minSize, Size maxSize) {
        int fakeMaxWidth = maxWidth - (maxWidth % step);
        int fakeMaxHeight = maxHeight - (maxHeight % step);

        int scaleMin = Math.max(fakeMaxWidth / minWidth, fakeMaxHeight / minHeight);
        int minW = fakeMaxWidth / scaleMin;
        int minH = fakeMaxHeight / scaleMin;
        minW = minW + (step - minW % step);
        minH = minH + (step - minH % step);
        minSize.width = minW;
        minSize.height = minH;
        maxSize.width = fakeMaxWidth;
        maxSize.height = fakeMaxHeight;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // listener is null after onDetach() clears it.
        if (listener != null) {
            listener.onDialogShown();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // The dialog closes whenever the fragment stops; the state-loss variant avoids the
        // exception a normal dismiss throws once the state has been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        listener = null;
    }


    /**
     * Returns the first index whose frame rate (count / totalTime) reaches targetFps, else the
     * last index; with [2, 4, 6, 8, 10] and totalTime 2.0, target 3 gives index 2 and target 7
     * gives index 4.
     */
    private int findFpsIndex(int targetFps) {
        int i = 0;
        for (; i < fpsList.size(); i++) {
            if (fpsList.get(i) / totalTime >= targetFps) {
                return i;
            }
        }
        if (i < 0) {
            i = 0;
        } else {
            i = fpsList.size() - 1;
        }
        return i;
    }

    /**
     * Translates the checked widgets into onSaveRequested's codes: type 3 for GIF, 1 for PNG, 4
     * for MP4 and 2 for JPG or any other id; quality 60 for low, 99 for high, 80 otherwise.
     */
    public final void submit() {
        int type = 2;
        int id = rgType.getCheckedRadioButtonId();
        switch (id) {
            case R.id.btGif:
                type = 3;
                break;
            case R.id.btPng:
                type = 1;
                break;
            case R.id.btMp4:
                type = 4;
                break;
        }

        int quality = 80;
        id = rgQuality.getCheckedRadioButtonId();
        switch (id) {
            case R.id.rbQualityLow:
                quality = 60;
                break;
            case R.id.rbQualityHigh:
                quality = 99;
                break;
        }

        // The frame count comes from the seek bar index and fps is derived back from it, e.g. 6
        // frames over 2.0 gives 3.0.
        int progress = sbFps.getProgress();
        int totalFrames = fpsList.get(progress);

        int width;
        int height;
        {
            Size size;
            // Only MP4 reads the MP4 size view; every other type uses the default size view.
            if (rgType.getCheckedRadioButtonId() == R.id.btMp4) {
                size = sizeViewMp4.getResolution();
            } else {
                size = sizeViewDefault.getResolution();
            }
            width = size.width;
            height = size.height;
        }
        float fps = totalFrames / totalTime;

        if (listener != null) {
            // This dialog always requests smoothing, while the list dialog passes false.
            listener.onSaveRequested(type, width, height, fps, totalFrames, quality, true);
        }
    }

    /**
     * Shows the rounded fps and the frame count with totalTime for list index progress; seekBar is
     * passed only when the position must also be set from code.
     */
    private void updateFpsLabels(int progress, SeekBar seekBar) {
        int total = fpsList.get(progress);
        float fps = total / totalTime;
        int fpsInt = Math.round(fps);
        // %2d pads a one-digit rate to width 2.
        txFps.setText(String.format("%2d", fpsInt));
        String templateTotal = getResources().getString(R.string.kr_dlg_total_frames_sec);
        txTotal.setText(String.format(templateTotal, total, totalTime));
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }
    }

    /**
     * JPG shows the default size and quality, PNG the default size only, GIF the default size and
     * frame rate, MP4 the MP4 size and frame rate. Without animation, GIF and MP4 instead show the
     * add-frames hint, hide all options and disable saving, and picking JPG or PNG hides the hint
     * and re-enables saving.
     */
    private void updateForType(int id) {
        switch (id) {
            case R.id.btGif: {
                if (!animationEnabled) {
                    addFramesInfo.setVisibility(View.VISIBLE);
                    hideOptions();
                    if (saveButton != null) {
                        saveButton.setEnabled(false);
                    }
                } else {
                    sizeViewMp4.setVisibility(View.GONE);
                    sizeViewDefault.setVisibility(View.VISIBLE);
                    animData.setVisibility(View.VISIBLE);
                    // INVISIBLE groups still take their layout space, unlike the GONE size view.
                    qualityData.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case R.id.btJpg: {
                sizeViewMp4.setVisibility(View.GONE);
                sizeViewDefault.setVisibility(View.VISIBLE);
                animData.setVisibility(View.INVISIBLE);
                qualityData.setVisibility(View.VISIBLE);
                if (!animationEnabled) {
                    addFramesInfo.setVisibility(View.GONE);
                    if (saveButton != null) {
                        saveButton.setEnabled(true);
                    }
                }
                break;
            }
            case R.id.btPng: {
                sizeViewMp4.setVisibility(View.GONE);
                sizeViewDefault.setVisibility(View.VISIBLE);
                animData.setVisibility(View.INVISIBLE);
                qualityData.setVisibility(View.INVISIBLE);
                if (!animationEnabled) {
                    addFramesInfo.setVisibility(View.GONE);
                    if (saveButton != null) {
                        saveButton.setEnabled(true);
                    }
                }
                break;
            }
            case R.id.btMp4: {
                if (!animationEnabled) {
                    addFramesInfo.setVisibility(View.VISIBLE);
                    hideOptions();
                    if (saveButton != null) {
                        saveButton.setEnabled(false);
                    }
                } else {
                    sizeViewMp4.setVisibility(View.VISIBLE);
                    sizeViewDefault.setVisibility(View.GONE);
                    animData.setVisibility(View.VISIBLE);
                    qualityData.setVisibility(View.INVISIBLE);
                }
                break;
            }
        }
    }

    /**
     * The default size view stays INVISIBLE and keeps its space, while the MP4 one is GONE.
     */
    private void hideOptions() {
        sizeViewDefault.setVisibility(View.INVISIBLE);
        sizeViewMp4.setVisibility(View.GONE);
        animData.setVisibility(View.INVISIBLE);
        qualityData.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onDialogCancelled();
        }
        super.onCancel(dialog);
    }
}
