package com.beltenia.photobender.application;

import android.util.Log;

import com.beltenia.photobender.BuildConfig;
import com.beltenia.photobender.tool.ColorTool;
import com.beltenia.photobender.tool.MoveTool;
import com.beltenia.photobender.tool.ShrinkTool;
import com.beltenia.photobender.tool.StretchTool;
import com.beltenia.photobender.tool.Tool;
import com.beltenia.photobender.tool.UndoTool;
import com.beltenia.photobender.tool.ZoomTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects logic for starting/stopping grid editing: Animation, Tools, undo etc.
 */
public class GridEditor {

	/** Animated grid. */
	protected Animation animation;

	/** Index of the frame currently being edited. */
	protected int currentFrame;

	protected Tool activeTool;

	protected Tool previousTool;

	protected int undoCursor;

	/** Grid where original position should be saved. Allocated only as needed. */
	protected Grid undoSnapshot;

	/** Grid to store source photo position while copying. Allocated as needed. */
	protected Grid copyGrid;

	/** Pointer to a snapshot of a grid. Allocated as needed. */
	protected Grid redoSnapshot;

	/**
	 * Kept apart from redoSnapshot, so clearing it keeps the grid buffer for reuse.
	 */
	private boolean hasRedoSnapshot;

	/** Target vertex area of the grid after its resized. */
	private final int targetArea = 170 * 170;

	/**
	 * True means that animation has been modified.
	 */
	protected boolean modified;

	/**
	 * True means that previously saved snapshot is identical to animation frame.
	 */
	protected boolean snapshotTaken;

	protected List<Tool> tools;

	/**
	 * Must be set through setPlayer() before setAnimation(), which calls it.
	 */
	protected AnimationPlayer player;

	/**
	 * MoveTool starts active and is also the previous tool, so "previous" is never null after
	 * construction.
	 */
	public GridEditor() {
		modified = false;
		snapshotTaken = false;
		tools = new ArrayList<Tool>();

		ZoomTool zoom = new ZoomTool();
		tools.add(zoom);

		UndoTool undo = new UndoTool();
		undo.reset();
		tools.add(undo);

		MoveTool move = new MoveTool();
		move.reset();
		tools.add(move);

		StretchTool stretch = new StretchTool();
		stretch.reset();
		tools.add(stretch);

		ShrinkTool shrink = new ShrinkTool();
		shrink.reset();
		tools.add(shrink);

		ColorTool color = new ColorTool();
		color.reset();
		tools.add(color);

		// Used by undo
		resetUndoCursor();

		activeTool = findTool(MoveTool.class);
		previousTool = activeTool;
	}

	/**
	 * Frame resets to 0. The undo snapshot is dropped because it has the old grid's dimensions.
	 * Copy and redo grids are rebuilt on a dimension mismatch when next fetched.
	 */
	public final void setAnimation(Animation a) {
		animation = a;
		currentFrame = 0;
		undoSnapshot = null; // Drop default snapshot that has wrong size.

		player.setAnimation(a);
	}

	/** Replaces the animation with a one-frame animation built on a new grid. */
	private void rebuildGrid(float x, float y, float w, float h, int cols, int rows) {
		Grid grid = new Grid(x, y, w, h, cols, rows);
		grid.initVertices();
		Animation a = new Animation();
		a.addKeyframe(new Animation.Keyframe(grid));
		setAnimation(a);
		// Hint to free the replaced animation's vertex arrays.
		System.gc();
	}

	/**
	 * Sets new grid frame dimensions and vertex counts, sets animation to one-frame.
	 */
	public final void setImageSize(int w, int h) {
		// Longer side spans 2 units, centred on the origin. Example: 1600x900 gives aspect 1.778,
		// mw 2, mh 1.125, cols 226, rows 127; a square gives 170x170. An aspect below 1/28900
		// makes cols 0, and the rows division throws ArithmeticException.
		if (w <= 0 || h <= 0) {
			throw new IllegalArgumentException("Width and hieght must be positive.");
		}
		// Find aspect for this size.
		float newAspect = (float) w / (float) h;
		float mw = 0, mh = 0;

		/*
		 * Longer side of the grid spans 2 units.
		 */
		if (newAspect <= 1) {
			mw = 2 * newAspect;
			mh = 2;
		} else {
			mw = 2;
			mh = 2 / newAspect;
		}

		int cols = (int) Math.sqrt(targetArea * newAspect);
		int rows = targetArea / cols;

		rebuildGrid(-mw / 2, -mh / 2, mw, mh, cols, rows);
	}

	/**
	 * Sets the current last keyframe's duration to 0.8 and appends a clone of its grid. Edits to
	 * the new frame therefore leave the earlier one intact. Returns the new keyframe's index.
	 */
	public final int commitCurrentGrid() {
		Animation a = animation;
		Grid grid = a.keyframes.get(a.keyframes.size() - 1).getGrid();
		final float duration = 0.8f;

		if (a.keyframes.size() != 0) {
			a.keyframes.get(a.keyframes.size() - 1).setDTime(duration);
		}

		int addedIndex = a.addKeyframe(new Animation.Keyframe((Grid) grid.clone()));
		return addedIndex;
	}

	/**
	 * Undo state belongs to one frame. The cursor moves to the new frame, the snapshot flag clears
	 * and redo is marked absent.
	 */
	public final void setCurrentFrame(int currentFrame, boolean modified) {
		this.currentFrame = currentFrame;
		this.modified = modified;
		if (BuildConfig.DEBUG) Log.d(GridEditor.class.getSimpleName(), "MODIFIED: " + this.modified);
		resetUndoCursor();
		setRedoSnapshot(null);
	}

	public final int getCurrentFrame() {
		return currentFrame;
	}

	public final void markModified() {
		modified = true;
	}

	public final boolean isModified() {
		return modified;
	}

	public final int getUndoCursor() {
		return undoCursor;
	}

	/**
	 * Steps the current grid back to an earlier state.
	 *
	 * @return Cursor position after undo operation (new frame index)
	 */
	public final int undo() {
		modified = true;

		/*
		 * Principles of undo are this: Keep cursor until first item has been undone.
		 */
		final Animation a = animation;

		// Handle toggling animation preview.
		int nextFrame = -2;

		// Skipped only when the cursor sits on the current frame and a redo snapshot exists.
		// nextFrame then stays -2, toggling back to the redo state.
		final boolean checkForAnimation = undoCursor != currentFrame || !hasRedoSnapshot;
		if (checkForAnimation) {
			// At this point undo cursor points to the frame prior modification.
			nextFrame = undoCursor;
			if (undoCursor == -2) {
				nextFrame = currentFrame;
			}
			// The search starts one below the cursor, or below the current frame when the cursor
			// is -2. Earlier keyframes equal to the current grid are skipped so each undo changes
			// something visible.
			--nextFrame;

			// Treat grid as empty if it matches one pushed before modification
			while (nextFrame >= 0 && getCurrentGrid().equals(a.getKeyframe(nextFrame).getGrid())) {
				--nextFrame;
			}

			// No distinct earlier frame: an untouched initial layout targets the snapshot (current
			// frame), otherwise -1 resets the grid.
			if (nextFrame < 0) {
				// Special case: treat current grid as empty if its initialized.
				final Grid curGrid = getCurrentGrid();

				float baseDx = curGrid.width / (curGrid.vertRow - 1);
				float baseDy = curGrid.height / (curGrid.vertCol - 1);

				boolean restoringToEmpty = true;
				for (int y = 0, idx = 0; restoringToEmpty && y < curGrid.vertCol; ++y) {
					float baseY = curGrid.y + y * baseDy;
					for (int x = 0; restoringToEmpty && x < curGrid.vertRow; ++x) {
						float baseX = curGrid.x + x * baseDx;
						// Each vertex takes five floats; x, y and the third value are compared.
						if (curGrid.vertices[idx++] != baseX || curGrid.vertices[idx++] != baseY || curGrid.vertices[idx] != Grid.missingValue) {
							restoringToEmpty = false;
							break;
						}
						// idx was advanced by two and rests on the third float; +3 moves it to the
						// next vertex, which starts at 5*k.
						idx += 3;
					}
				}

				if (restoringToEmpty) {
					nextFrame = currentFrame;
				} else {
					nextFrame = -1;
				}
			}
		}

		// Stop animation preview by canceling undo if current frame is still
		// modified
		if (undoCursor == currentFrame && nextFrame == currentFrame) {
			nextFrame = currentFrame;
		} else {
			// Take snapshot

			if (nextFrame == currentFrame && !snapshotTaken) {
				if (nextFrame > 0) {
					getUndoSnapshot(false).copyVerticesFrom(a.getKeyframe(nextFrame - 1).getGrid());
				} else {
					getUndoSnapshot(false).initVertices();
				}
				snapshotTaken = true;
				if (BuildConfig.DEBUG) Log.d(GridEditor.class.getSimpleName(), "***Undo snapshot has been taken");
			}

			// Valid targets are -2..currentFrame.
			if (nextFrame > currentFrame || nextFrame < -2) {
				throw new IllegalArgumentException("Wrong undo frame index.");
			}

			// If was not saved and about to modify frame, save the old-state
			// grid.
			if (!snapshotTaken && nextFrame != currentFrame) {
				getUndoSnapshot(false).copyVerticesFrom(getCurrentGrid());
				snapshotTaken = true;
			}

			// Cursor meaning: currentFrame restores the undo snapshot, -1 reinitialises vertices,
			// -2 restores the redo snapshot, 0..currentFrame-1 copies that keyframe.
			undoCursor = nextFrame;

			// Handle undo
			if (nextFrame == currentFrame) {
				// Special undo to snapshot.
				Grid g = getUndoSnapshot(false);
				getCurrentGrid().copyVerticesFrom(g);
			} else if (nextFrame == -1) {
				getCurrentGrid().initVertices();
			} else if (nextFrame == -2) {
				if (hasRedoSnapshot) {
					getCurrentGrid().copyVerticesFrom(getRedoSnapshot());
				} else {
					if (BuildConfig.DEBUG) {
						Log.d(GridEditor.class.getSimpleName(), "Attempted to toggle editor with no redo snapshot available.");
					}
				}
			} else {
				getCurrentGrid().copyVerticesFrom(a.getKeyframe(nextFrame).getGrid());
			}
		}

		return nextFrame;
	}

	/** Make next call to undo not use or update previous frame's save. Returns new cursor position */
	public final int resetUndoCursor() {
		undoCursor = currentFrame;
		snapshotTaken = false;
		return undoCursor;
	}

	/**
	 * Matches the exact class only, so subclasses are not found. Returns null when absent.
	 */
	public final Tool findTool(Class<? extends Tool> klass) {
		for (Tool t : tools) {
			if (t.getClass() == klass) {
				return t;
			}
		}

		return null;
	}

	public final Tool getActiveTool() {
		return activeTool;
	}

	public final void setActiveTool(Tool tool) {
		this.previousTool = activeTool;
		this.activeTool = tool;
	}

	public final Tool getPreviousTool() {
		return previousTool;
	}

	public final Animation getAnimation() {
		return animation;
	}

	public final Grid getCurrentGrid() {
		return animation.getKeyframe(currentFrame).getGrid();
	}

	public final boolean hasCurrentFrame() {
		return animation != null && currentFrame >= 0 && currentFrame < animation.keyframes.size() && animation.getKeyframe(currentFrame) != null;
	}

	/**
	 * A new grid is allocated whenever dimensions differ. With initialize false, vertices are not
	 * copied, and an existing same-sized snapshot is returned unchanged.
	 */
	public final Grid getUndoSnapshot(boolean initialize) {
		final Grid currentGrid = getCurrentGrid();
		if (undoSnapshot == null || !undoSnapshot.hasSameDimensions(currentGrid)) {
			if (initialize) {
				undoSnapshot = (Grid) currentGrid.clone();
			} else {
				undoSnapshot = new Grid(currentGrid.x, currentGrid.y, currentGrid.width, currentGrid.height, currentGrid.vertRow, currentGrid.vertCol);
			}
		} else {
			if (initialize) {
				undoSnapshot.copyVerticesFrom(currentGrid);
			}
		}
		return undoSnapshot;
	}

	/**
	 * Reallocated only when dimensions differ; otherwise it keeps whatever vertices it last held.
	 */
	public final Grid getCopyGrid() {
		final Grid currentGrid = getCurrentGrid();
		if (copyGrid == null || !copyGrid.hasSameDimensions(currentGrid)) {
			copyGrid = new Grid(currentGrid.x, currentGrid.y, currentGrid.width, currentGrid.height, currentGrid.vertRow, currentGrid.vertCol);
		}
		return copyGrid;
	}

	public final void clearUndoSnapshot() {
		undoSnapshot = null;
	}

	public final void clearCopyGrid() {
		copyGrid = null;
	}

	public final void clearRedoSnapshot() {
		redoSnapshot = null;
		hasRedoSnapshot = false;
	}

	/**
	 * @return A grid view representing the vertices of the grid to redo.
	 */
	private Grid getRedoSnapshot() {
		final Grid currentGrid = getCurrentGrid();
		if (redoSnapshot == null || !redoSnapshot.hasSameDimensions(currentGrid)) {
			redoSnapshot = new Grid(currentGrid.x, currentGrid.y, currentGrid.width, currentGrid.height, currentGrid.vertRow, currentGrid.vertCol);
		}
		return redoSnapshot;
	}

	/** Sets current grid state to undo for this frame. */
	public final void setRedoSnapshot(Grid grid) {
		if (grid == null) {
			hasRedoSnapshot = false;
		} else {
			getRedoSnapshot().copyVerticesFrom(grid);
			hasRedoSnapshot = true;
		}
	}

	/**
	 * Returns the animation player.
	 */
	public final AnimationPlayer getPlayer() {
		return player;
	}

	public final void setPlayer(AnimationPlayer player) {
		this.player = player;
	}

}
