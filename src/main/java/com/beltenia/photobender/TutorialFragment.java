/*
 * Runs an on-screen guided tour of the photo editor as a fragment overlay on top of the activity's
 * layout. onCreateView builds the animated pointer, a Tutor view whose shape is parsed from SVG
 * path data. It then either shows a first-time welcome screen with a highlighted hole around the
 * help button, or queues the tour for onResume(). startTutorial() looks up the activity's views by
 * id, chains a StepSequence of highlight, delay, cursor and fade steps over them, and saves the
 * sizes and flags of five editor tools into savedStates. When the sequence finishes or fails, the
 * listener puts those tool settings back, hides the tutorial menu item and removes this fragment.
 */
package com.beltenia.photobender;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;

import com.beltenia.photobender.application.AppStats;
import com.beltenia.photobender.application.GridEditor;
import com.beltenia.photobender.dialog.HelpDialog;
import com.beltenia.photobender.encoder.steps.HideViewStep;
import com.beltenia.photobender.encoder.steps.PopupPaneStep;
import com.beltenia.photobender.encoder.steps.SeekBarStep;
import com.beltenia.photobender.encoder.steps.SvgCursorStep;
import com.beltenia.photobender.tool.ColorTool;
import com.beltenia.photobender.tool.MoveTool;
import com.beltenia.photobender.tool.ShrinkTool;
import com.beltenia.photobender.tool.StretchTool;
import com.beltenia.photobender.tool.UndoTool;
import com.beltenia.photobender.util.IoUtils;
import com.beltenia.photobender.view.HolesView;
import com.beltenia.steptutorlib.StepSequence;
import com.beltenia.steptutorlib.Tutor;
import com.beltenia.steptutorlib.TweenRunner;
import com.beltenia.steptutorlib.VisibilityCondition;
import com.beltenia.steptutorlib.steps.AnchorPulseStep;
import com.beltenia.steptutorlib.steps.ChildViewStep;
import com.beltenia.steptutorlib.steps.DelayStep;
import com.beltenia.steptutorlib.steps.FadeInStep;
import com.beltenia.steptutorlib.steps.FadeOutStep;
import com.beltenia.steptutorlib.steps.PointerSlideStep;
import com.beltenia.steptutorlib.steps.ViewStep;
import com.beltenia.steptutorlib.util.SvgPathParser;
import com.beltenia.steptutorlib.util.ViewUtils;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/**
 * A plain fragment that plays with the layout. It requires the views
 * to be in predefined ids
 */
public class TutorialFragment extends Fragment {

    /**
     * Size of the reference box in which the SvgCursorStep surface points in startTutorial() are
     * given; both values are passed to each such step alongside the points.
     */
    private static float referenceWidth = 456f;
    private static float referenceHeight = 600f;

    /*Views*/
    protected Tutor tutor;
    /**
     * These views belong to the host activity's layout and are looked up by id each time
     * startTutorial() runs, so they are null until then; stopButton is the exception, taken from
     * this fragment's own layout in onCreateView().
     */
    private View toolLayout;
    private View toolsButton;
    private View moveButton;
    private PhotoBenderSurfaceView surfaceView;
    private View popupPane;
    private View toolConfigPane;
    private SeekBar toolSizeSeekBar;
    private View rubberRadio;
    private View addFrameButton;
    private View framesContainer;
    private View currentFrameButton;
    private View playButton;
    private View configButton;
    private View saveButton;
    private View stopButton;

    /**
     * Hole overlay of the first-time message; it is only assigned when that message is built, and
     * onConfigurationChanged() uses a non-null value as its test for re-positioning.
     */
    HolesView holesView;


    /**
     * Read from the saved state bundle in onCreateView(); when true, the first-time message is
     * built instead of queueing the tour.
     */
    boolean firstTimeMessageShown = false;
    private boolean tutorialPending = false; //tutorial waiting to be started in onResume()
    /**
     * Created in onCreate(); used to defer positionHoles() until after the view is created.
     */
    private Handler handler;

    //Configuration from theme
    private int holeColor;

    /*Data*/
    protected StepSequence tutorialSequence;
    protected ViewGroup rootView;
    /**
     * Tool settings captured by startTutorial() before the tour alters them, indexed 0 undo, 1
     * move, 2 stretch, 3 shrink and 4 color; null until the first start.
     */
    private SavedToolState[] savedStates;

    /**
     * Prepares the handler and resolves the hole color before any view exists. The theme-aware
     * getColor overload only exists from API 23 (M), so older devices use the one-argument form.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();

        Resources res = getResources();
        Resources.Theme theme = getActivity().getTheme();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            holeColor = res.getColor(R.color.kr_tutorial_hole, theme);
        } else {
            holeColor = res.getColor(R.color.kr_tutorial_hole);
        }
    }

    /**
     * Builds the overlay view: configures the pointer, wires the stop button and picks between the
     * first-time message and a queued tour. tutPosX and tutPosY both place the pointer 150 dp from
     * the top-left.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final int tutPosY = (int) IoUtils.dpToPx(getActivity(), 150);
        final int tutPosX = tutPosY;

        tutor = new Tutor(getActivity());
        // Pixels per dp; the pointer is 100 dp square, e.g. 200 by 200 px at density 2.
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F,
                tutor.getContext().getResources().getDisplayMetrics());
        tutor.tutWidth = (int) (100.0F * density);
        tutor.tutHeight = (int) (100.0F * density);

        // Builds the pointer path from its SVG data, scaled from a 1000 unit box
        float scale = tutor.tutWidth / 1000.0F;
        // With the 1000 unit box and a 200 px pointer, the scale is 0.2, so an SVG point at
        // 500,250 lands at 100,50.
        Path path = new Path();
        // Tokens are split on whitespace, so operators and numbers must be separated by spaces,
        // and the first token is taken as an operator.
        List<String> tokens = Arrays.asList(tutor.pathData.split("\\s+"));
        float[] coords = new float[6];
        ListIterator<String> iterator = tokens.listIterator();
        String operator = iterator.next();
        // Each drawing operator keeps reading coordinate groups (one pair for moves, three pairs
        // for curves) and adding segments while readCoordinates returns null. A non-null return is
        // the next operator, and control jumps back here to dispatch it. Upper-case letters use
        // absolute coordinates and lower-case ones are relative to the current point.
        parse:
        while (iterator.hasNext()) {
            if (operator.equals("M")) {
                while (true) {
                    operator = SvgPathParser.readCoordinates(coords, 1, iterator);
                    if (operator != null) {
                        continue parse;
                    }
                    path.moveTo(coords[0] * scale, coords[1] * scale);
                }
            }
            if (operator.equals("m")) {
                while (true) {
                    operator = SvgPathParser.readCoordinates(coords, 1, iterator);
                    if (operator != null) {
                        continue parse;
                    }
                    path.rMoveTo(coords[0] * scale, coords[1] * scale);
                }
            }
            if (operator.equals("C")) {
                while (true) {
                    operator = SvgPathParser.readCoordinates(coords, 3, iterator);
                    if (operator != null) {
                        continue parse;
                    }
                    path.cubicTo(coords[0] * scale, coords[1] * scale, coords[2] * scale, coords[3] * scale,
                            coords[4] * scale, coords[5] * scale);
                }
            }
            if (operator.equals("c")) {
                while (true) {
                    operator = SvgPathParser.readCoordinates(coords, 3, iterator);
                    if (operator != null) {
                        continue parse;
                    }
                    path.rCubicTo(coords[0] * scale, coords[1] * scale, coords[2] * scale, coords[3] * scale,
                            coords[4] * scale, coords[5] * scale);
                }
            }
            // Only M, m, C, c and z are handled; any other letter aborts view creation with an
            // exception.
            if (!operator.equals("z")) {
                throw new IllegalArgumentException("Svg operator not know");
            }
            path.close();
            operator = iterator.next();
        }
        // When readCoordinates returns z as the last token, the loop condition ends the loop
        // before dispatching it, so that close is applied here.
        if (operator.equals("z")) {
            path.close();
        }
        tutor.path = path;

        // The same point, near the right edge and about halfway down, serves as both the rotation
        // pivot and the pointer offset; for a 200 px pointer it is 195, 96.4.
        float pivotX = 0.975F * tutor.tutWidth;
        float pivotY = 0.482F * tutor.tutHeight;
        tutor.pointerOffsetX = pivotX;
        tutor.pointerOffsetY = pivotY;
        tutor.setPivotX(pivotX);
        tutor.setPivotY(pivotY);
        // Light cyan to teal radial fill; for a 200 px pointer it is centered at 44,130 with
        // radius 96, and CLAMP keeps the outer color beyond that radius.
        tutor.fillPaint.setShader(new RadialGradient(0.22F * tutor.tutWidth, 0.65F * tutor.tutHeight,
                0.48F * tutor.tutWidth,
                new int[]{Color.argb(240, 186, 249, 255), Color.argb(240, 0, 128, 128)}, new float[]{0.0F, 1.0F},
                Shader.TileMode.CLAMP));
        // Stroke is 3 dp wide; invalidate redraws with the new path and paints.
        tutor.strokePaint.setStrokeWidth(3.0F * density);
        tutor.invalidate();

        // Starts hidden; keepScreenOn keeps the display awake while the pointer is visible.
        tutor.setVisibility(View.GONE);
        tutor.setPosX(tutPosX);
        tutor.setPosY(tutPosY);
        tutor.setKeepScreenOn(true);

        // The activity's root layout; positionHoles() measures the help button relative to it, and
        // it is handed to each StepSequence.
        rootView = (ViewGroup) getActivity().findViewById(R.id.kr_root_view);

        ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.kr_fragment_step_tutorial, container, false);

        // Consuming every touch keeps taps on the overlay from reaching the views behind it during
        // the tour.
        fragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The pointer is added at its computed pixel size, which is 100 dp square.
        fragmentView.addView(tutor, (int) tutor.getTutWidth(), (int) tutor.getTutHeight());

        /*stop button*/
        stopButton = fragmentView.findViewById(R.id.kr_step_tutorial_stop_button);
        // The stop button first slides off to the right and only stops the sequence when that
        // animation ends, so the exit is seen before the teardown.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Animation slideOutRight = AnimationUtils.loadAnimation(v.getContext(),
                        android.R.anim.slide_out_right);

                slideOutRight.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        stopTutorial();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                v.startAnimation(slideOutRight);
            }
        });
        stopButton.setVisibility(View.GONE);

        // The flag is stored under "first_time_msg" by onSaveInstanceState(), so the first-time message survives
        // recreation. The activity is told again about the restored message.
        if (savedInstanceState != null) {
            firstTimeMessageShown = savedInstanceState.getBoolean("first_time_msg", false);
            if (firstTimeMessageShown) {
                PhotoBenderActivity activity = (PhotoBenderActivity) getActivity();
                activity.onFirstTimeMessageRestored();
            }
        }

        // When the first-time message is shown, the tutorial waits for its start button. Otherwise
        // the tutorial is queued for onResume().
        if (firstTimeMessageShown) {
            // The welcome layout is added after the pointer, so it is drawn over it; it is kept in
            // a field so the start button's listener can hide it.
            firstTimeView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.kr_tutorial_first_time, fragmentView, false);
            holesView = (HolesView) firstTimeView.findViewById(R.id.kr_tutorial_firsttime_hole);
            firstTimeView.findViewById(R.id.kr_tutorial_firsttime_bt_start_tut).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firstTimeView.setVisibility(View.GONE);
                    PhotoBenderActivity activity = (PhotoBenderActivity) getActivity();
                    activity.onFirstTimeMessageClosed();
                    // The tour starts right away only when the editor is ready and its player is
                    // not running; in any other case the StartTutorialDialog is shown instead.
                    if (activity.isEditorReady() && !activity.gridEditor.getPlayer().isRunning()) {
                        startTutorial();
                    } else {
                        // Show the Alert dialog
                        new HelpDialog.StartTutorialDialog().show(activity.getSupportFragmentManager(), "confirm_dlg");
                    }
                }
            });
            fragmentView.addView(firstTimeView);
            // Posted to run after onCreateView returns and the work queued ahead of it, giving the
            // help button a chance to be measured; an unmeasured button gets the 60 dp fallback
            // radius.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    positionHoles(holesView);
                }
            });
        } else {
            // Starting is deferred to onResume(), when the fragment is resumed with its host
            // activity.
            tutorialPending = true;
        }
        return fragmentView;
    }

    /**
     * Starts a queued tour once; clearing the flag means later resumes after a pause do not
     * restart it.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (tutorialPending) {
            startTutorial();
            tutorialPending = false;
        }

    }

    /**
     * Stops a running sequence so it does not keep stepping while the fragment is paused.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (tutorialSequence != null) {
            tutorialSequence.stop();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("first_time_msg", firstTimeMessageShown);
    }

    /**
     * Re-centres the hole, since the help button can move with the new orientation or screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (holesView != null) { //first time message is visible
            positionHoles(holesView);
        }
    }

    /**
     * Removes this fragment through the host's fragment manager; commitAllowingStateLoss lets the
     * removal go through even after the activity saved its state, where commit() would throw.
     */
    final void returnToActivity() {
        // This is skipped when getActivity() returns null, as it does after the sequence ends with no host.
        if (getActivity() != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commitAllowingStateLoss();
        }
    }

    ViewGroup firstTimeView;

    /**
     * Places the hole over the help button, in coordinates relative to rootView. The radius is a
     * quarter of the button width using integer division, and the center is shifted left by the
     * same amount: a 120 px button at 600,40 gives radius 30 at 570,40. A width under 4, such as
     * that of an unmeasured button, gives 0 and switches to 60 dp.
     */
    private void positionHoles(HolesView holesView) {
        if (holesView != null) {
            View mainHelp = getActivity().findViewById(R.id.kr_btHelp);

            int w = mainHelp.getMeasuredWidth();
    /* Get location of view relative to the root view */
            int location[] = new int[2];
            ViewUtils.getLocationInAncestor(location, mainHelp, rootView);
            float radius = w / 4;
            if (radius <= 0) radius = IoUtils.dpToPx(getContext(), 60);
            holesView.setGradient(location[0] - w / 4, location[1],
                    radius, holeColor);
            holesView.invalidate();
        }
    }

    /**
     * Tool settings kept across the tour; active and locked hold different flags per tool (undo:
     * restore position and restore color; move: enabled) and are unused for the other tools.
     */
    private static final class SavedToolState {
        int value;
        boolean active;
        boolean locked;

        private SavedToolState(int value, boolean active, boolean locked) {
            this.value = value;
            this.active = active;
            this.locked = locked;
        }
    }

    /**
     * Builds and launches the tour. The activity's layout must contain every looked-up id, and its
     * grid editor must hold undo, move, stretch, shrink and color tools, because each result is
     * dereferenced directly.
     */
    public final void startTutorial() {
        final Tutor tutor = this.tutor;
        //Views in layout
        toolLayout = getActivity().findViewById(R.id.kr_layoutTool);
        toolsButton = getActivity().findViewById(R.id.kr_btTools);
        moveButton = getActivity().findViewById(R.id.kr_btToolMove);
        popupPane = getActivity().findViewById(R.id.kr_popup_pane);
        toolConfigPane = getActivity().findViewById(R.id.kr_tool_cfg_pane);
        rubberRadio = getActivity().findViewById(R.id.radioRubber);
        toolSizeSeekBar = (SeekBar) getActivity().findViewById(R.id.kr_seekbar_toolsize);

        addFrameButton = getActivity().findViewById(R.id.kr_framesList_add_frame);
        framesContainer = getActivity().findViewById(R.id.kr_framesList_frames_container);
        currentFrameButton = getActivity().findViewById(R.id.kr_bt_curr_frame);
        playButton = getActivity().findViewById(R.id.kr_btPlay);
        configButton = getActivity().findViewById(R.id.kr_btCfg);
        saveButton = getActivity().findViewById(R.id.kr_btSave);

        ViewGroup surface = (ViewGroup) getActivity().findViewById(R.id.kr_surface_view_container);
        surfaceView = (PhotoBenderSurfaceView) surface.getChildAt(0);

        // Captured before any step runs, so the extra delay below is decided from the state at
        // start.
        final boolean toolLayoutWasShown = toolLayout.getVisibility() == View.VISIBLE;
        // Both conditions are attached to steps below: toolLayoutShown to the tools button step
        // and hasFrameConstraint to the first current-frame step.
        VisibilityCondition toolLayoutShown = new VisibilityCondition(toolLayout, true);
        VisibilityCondition hasFrameConstraint = new VisibilityCondition(currentFrameButton, false);
        //Main sequence
        final StepSequence sequence = new StepSequence(tutor, rootView);
        TweenRunner.setHighFrameRate();
        // The two frame-child steps are added twice each in alternation, so the same objects
        // highlight the first and second frame back and forth.
        ChildViewStep frameSelect = new ChildViewStep(sequence, framesContainer, 0);
        ChildViewStep frameSelect2 = new ChildViewStep(sequence, framesContainer, 1);
        sequence.addStep(new HideViewStep(sequence, stopButton));
        sequence.addStep(new DelayStep(sequence, 500));

        sequence.addStep(new FadeInStep(sequence));
        sequence.addStep(new DelayStep(sequence, 300));
        sequence.addStep(new ViewStep(sequence, currentFrameButton, 1).
                withCondition(hasFrameConstraint));
        sequence.addStep(new DelayStep(sequence, 800));
        sequence.addStep(new ViewStep(sequence, addFrameButton, 1));

        sequence.addStep(new ViewStep(sequence, toolsButton, 1).withCondition(toolLayoutShown));

        // An extra second of wait is added only if the tool layout was hidden when the tour
        // started.
        if (!toolLayoutWasShown) {
            sequence.addStep(new DelayStep(sequence, 1000));
        }
        sequence.addStep(new ViewStep(sequence, moveButton, 1));

        // Cursor points are given in the 456 by 600 reference box, not in pixels.
        sequence.addStep(new SvgCursorStep(getActivity(), sequence, surfaceView,
                300, 390, 317, 350, referenceWidth, referenceHeight));
        sequence.addStep(new ViewStep(sequence, currentFrameButton, 1));
        sequence.addStep(new DelayStep(sequence, 800));
        sequence.addStep(frameSelect);
        sequence.addStep(frameSelect2);
        sequence.addStep(frameSelect);
        sequence.addStep(frameSelect2);

        sequence.addStep(new ViewStep(sequence, playButton, 1));
        sequence.addStep(new DelayStep(sequence, 2000));
        sequence.addStep(new ViewStep(sequence, moveButton, 2));
        sequence.addStep(new DelayStep(sequence, 500));
        sequence.addStep(new ViewStep(sequence, rubberRadio, 1));
        sequence.addStep(new SeekBarStep(sequence, toolSizeSeekBar));
        sequence.addStep(new DelayStep(sequence, 1000));
        sequence.addStep(new PopupPaneStep(sequence, popupPane, toolConfigPane));
        sequence.addStep(new SvgCursorStep(getActivity(), sequence, surfaceView, 283, 225, 281, 267,
                referenceWidth, referenceHeight).asFollowUp());
        sequence.addStep(new SvgCursorStep(getActivity(), sequence, surfaceView, 289, 336, 285, 317,
                referenceWidth, referenceHeight).asFollowUp());

        sequence.addStep(new PointerSlideStep(sequence));

        sequence.addStep(new DelayStep(sequence, 1000));
        sequence.addStep(new ViewStep(sequence, configButton, 1));
        sequence.addStep(new DelayStep(sequence, 1000));
        sequence.addStep(new AnchorPulseStep(sequence, saveButton));

        sequence.addStep(new FadeOutStep(sequence));
        // Kept so that onPause() and stopTutorial() can stop it.
        tutorialSequence = sequence;


        AppStats.logEvent("Tutorial_start", null);
        // Both outcomes do the same cleanup and differ only in the logged event; nothing runs if
        // the fragment has already lost its activity. savedStates is read when the callback fires,
        // so it sees the array filled in below.
        sequence.listener = new StepSequence.Listener() {
            @Override
            public void onFinished() {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    AppStats.logEvent("Tutorial_end", null);
                    PhotoBenderActivity act = ((PhotoBenderActivity) activity);
                    GridEditor editor = act.gridEditor;

                    restoreGridEditor(editor, savedStates);
                    act.tutorialItem.setVisible(false);
                    returnToActivity();
                }
            }

            @Override
            public void onFailed() {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    AppStats.logEvent("Tutorial_break", null);
                    PhotoBenderActivity act = ((PhotoBenderActivity) activity);
                    GridEditor editor = act.gridEditor;
                    restoreGridEditor(editor, savedStates);
                    act.tutorialItem.setVisible(false);
                    returnToActivity();
                }
            }
        };
        //Retrieves the current size of tools in order to restore them after the tutorial
        GridEditor editor = ((PhotoBenderActivity) getActivity()).gridEditor;
        savedStates = new SavedToolState[5];
        UndoTool undo = (UndoTool) editor.findTool(UndoTool.class);
        // Undo keeps its restore-position flag in active and its restore-color flag in locked;
        // move keeps its enabled flag in active.
        savedStates[0] = new SavedToolState(undo.getSize(),
                undo.isRestorePosition(), undo.isRestoreColor());
        MoveTool move = (MoveTool) editor.findTool(MoveTool.class);
        savedStates[1] = new SavedToolState(move.getSize(),
                move.isEnabled(), false);
        StretchTool stretch = (StretchTool) editor.findTool(StretchTool.class);
        savedStates[2] = new SavedToolState(stretch.getSize(), false, false);
        ShrinkTool shrink = (ShrinkTool) editor.findTool(ShrinkTool.class);
        savedStates[3] = new SavedToolState(shrink.getSize(), false, false);
        ColorTool color = (ColorTool) editor.findTool(ColorTool.class);
        savedStates[4] = new SavedToolState(color.getSize(), false, false);

        // Starts the sequence from its first step
        if (sequence.steps.size() != 0) {
            sequence.handler = new Handler();
            sequence.idle = false;
            sequence.finished = false;
            sequence.stepIterator = sequence.steps.listIterator();
            sequence.runNext();
        }

    }

    /**
     * Writes the snapshot back using the same index layout as startTutorial(). When nothing was
     * saved, no tool is touched.
     */
    private static void restoreGridEditor(GridEditor editor, SavedToolState[] savedStates) {
        if (savedStates == null) {
            TutorialFragment.class.getSimpleName();
        } else {
 /*Undo tool*/
            UndoTool undo = (UndoTool) editor.findTool(UndoTool.class);
            SavedToolState savedState = savedStates[0];
            undo.setSize(savedState.value);
            undo.setRestorePosition(savedState.active);
            undo.setRestoreColor(savedState.locked);
/*Move tool*/
            MoveTool move = (MoveTool) editor.findTool(MoveTool.class);
            savedState = savedStates[1];
            move.setSize(savedState.value);
            move.setEnabled(savedState.active);
            StretchTool stretch = (StretchTool) editor.findTool(StretchTool.class);
            savedState = savedStates[2];
            stretch.setSize(savedState.value);
            ShrinkTool shrink = (ShrinkTool) editor.findTool(ShrinkTool.class);
            savedState = savedStates[3];
            shrink.setSize(savedState.value);
            ColorTool color = (ColorTool) editor.findTool(ColorTool.class);
            savedState = savedStates[4];
            color.setSize(savedState.value);
        }
    }


    /**
     * Stops the current sequence if one was built; before startTutorial() there is nothing to
     * stop. The stop button calls this once its slide-out ends.
     */
    public final void stopTutorial() {
        if (tutorialSequence != null) {
            tutorialSequence.stop();
        }
    }
}
