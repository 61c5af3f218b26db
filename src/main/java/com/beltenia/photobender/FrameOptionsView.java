/*
 * Pop-up panel for editing one frame's display time: it inflates its own layout, shows the 1-based
 * frame number, and maps a seek bar onto a fixed list of twelve times. Callers set the frame index
 * and time, then call show. The listener hears about drags, about a changed selection when a drag
 * ends, about the trash button, and about show and hide. dismiss hides the panel and resets both
 * values, so they must be set again before the next show.
 */
package com.beltenia.photobender;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beltenia.photobender.view.PopUpLayout;

public class FrameOptionsView extends ConstraintLayout implements PopUpLayout.Dismissible {

  private FrameTimeListener frameTimeListener;
  /**
   * Seek bar progress is an index into this list, which runs from 0.1 to 2.5; maxTime is its last
   * entry.
   */
  private static final float[] frameTimes = {0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 1.0f, 1.5f, 2f, 2.5f};
  private static final float maxTime = frameTimes[frameTimes.length - 1];


  @BindView(R.id.kr_frame_time_frame_idx) TextView txFrame;
  @BindView(R.id.kr_frame_time_time_text) TextView txSec;
  @BindView(R.id.kr_frame_time_seekbar) SeekBar sbSec;
  @BindView(R.id.kr_frame_time_trash) ImageButton trash;

  /**
   * -1 marks unset; show throws unless both have been set since the last dismiss.
   */
  private int frameIdx = -1;
  private float frameTime = -1;

  /**
   * Progress when a drag begins, compared at its end so that a drag which moves nothing sends no
   * selection.
   */
  private float progressAtTouchStart;

  public FrameOptionsView(Context context) {
    super(context);
    initViews(context);
  }

  public FrameOptionsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  public FrameOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews(context);
  }

  private void initViews(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.kr_fragment_frame_time, this, true);

    ButterKnife.bind(this);

    sbSec.setMax(frameTimes.length - 1);
    sbSec.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Also runs for setProgress calls, which update the text but notify the listener only for
      // user changes.
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        float time = frameTimes[progress];
        txSec.setText(String.format("%.1f", time));
        if (fromUser && frameTimeListener != null) {
          frameTimeListener.onFrameTimeChanging(frameIdx, time, maxTime);
        }
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
        progressAtTouchStart = seekBar.getProgress();
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
        if (progressAtTouchStart != seekBar.getProgress() && frameTimeListener != null) {
          frameTimeListener.onFrameTimeSelected(frameIdx);
        }
      }
    });
    trash.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        if (frameTimeListener != null) {
          frameTimeListener.onTrash(frameIdx);
        }
      }
    });
    // Any focus change, gained or lost, dismisses the panel.
    setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        dismiss();
      }
    });
  }

  /**
   * Snaps a time onto a list entry. It takes the first entry not below the time, but steps back
   * one when the time is at or under the midpoint with the previous entry, except at the first and
   * last index. Example: 1.2 finds 1.5 at index 9, the midpoint with 1.0 is 1.25, so index 8 is
   * chosen. Times above 2.5 select the last entry.
   */
  public void setFrameTime(final float time) {
    frameTime = time;
    int progress = frameTimes.length - 1;
    for (int i = 0; i < frameTimes.length; i++) {
      if (time <= frameTimes[i]) {
        progress =
            (i == 0 || i == frameTimes.length - 1 || time > (frameTimes[i - 1] + frameTimes[i]) / 2) ? i : i - 1;
        break;
      }
    }
    sbSec.setProgress(progress);
  }

  public void setFrameIdx(int idx) {
    txFrame.setText(Integer.toString(idx + 1));
    frameIdx = idx;
  }

  public final void show() {
    if (frameIdx == -1 || frameTime == -1) {
      throw new RuntimeException("Frame data not initialized");
    }
    setVisibility(VISIBLE);
    // The trash button is shown only when not in touch mode.
    setTrashVisible(!trash.isInTouchMode());
    if (frameTimeListener != null) frameTimeListener.onShow(frameIdx, frameTime, maxTime);
  }

  @Override public final void dismiss() {
    setVisibility(GONE);
    if (frameTimeListener != null) frameTimeListener.onHide();
    frameIdx = -1;
    frameTime = -1;
  }

  @Override public final boolean canDismiss() {
    return getVisibility() == View.VISIBLE;
  }

  public void setTrashVisible(boolean visible) {
    trash.setVisibility(visible ? VISIBLE : GONE);
    // Moving focus down from the seek bar goes to the trash button when it is shown, and to the
    // container id otherwise.
    sbSec.setNextFocusDownId(visible ? R.id.kr_frame_time_trash : R.id.kr_frame_time_container);
  }

  public void setOnFrameTimeListener(FrameTimeListener mFrameTimeListener) {
    this.frameTimeListener = mFrameTimeListener;
  }

  public interface FrameTimeListener {
    void onFrameTimeChanging(int frameIdx, float time, float maxTime);
    void onFrameTimeSelected(int frameIdx);
    void onTrash(int frameIdx);
    void onShow(int frameIdx, float time, float maxTime);
    void onHide();
  }
}
