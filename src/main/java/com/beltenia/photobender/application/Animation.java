/*
 * Plays keyframed mesh animations: each Keyframe holds a Grid and a dTime, and apply() finds the
 * keyframe active at a given time and writes either its vertices or an eased blend with the next
 * keyframe into a caller's Grid. After the last keyframe the blend wraps back to the first, so the
 * total duration includes the last keyframe's dTime. All keyframes must share the first one's grid
 * dimensions, because blending walks the vertex arrays index by index. loadAnimation reads one
 * serialized Keyframe from a file and accepts only Keyframe and Grid classes in the stream.
 */
package com.beltenia.photobender.application;

import com.beltenia.photobender.encoder.PackedColor;
import com.beltenia.photobender.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;

public final class Animation {
	public ArrayList<Keyframe> keyframes;

	/**
	 * Easing applied to the blend factor between two keyframes.
	 */
	public BezierEase interpolator;
	
	@SuppressWarnings("unused")
	private boolean enabled = true;
	
	public boolean looping = false;

	public Animation() {
		keyframes = new ArrayList<Keyframe>(10);
		interpolator = new BezierEase();
	}

	/**
	 * @return index of added keyframe.
	 */
	public final int addKeyframe(Keyframe f) {
		// The first keyframe added fixes the row and column counts that every later keyframe must
		// match.
		if (keyframes.size() != 0) {
			Grid grid0 = keyframes.get(0).getGrid();
			Grid gridf = f.getGrid();
			if (!gridf.hasSameDimensions(grid0)) {
				throw new IllegalArgumentException("Frame dimension not compatible: "+
					"["+gridf.vertRow+", "+gridf.vertCol+"] != "+
					"["+grid0.vertRow+", "+grid0.vertCol+"]");
			}
		}

		keyframes.add(f);
		StringBuilder b = new StringBuilder();
		b.append("Keyframe added");
		b.append(keyframes.size() - 1);
		return keyframes.size() - 1;
	}
	
	/**
	 * Set vertices of grid representing given point in animation.
	 * Does not fill indices.
	 */
	public final void apply(Grid grid, float time) {
		// Only the upper bound is checked here; negative times are rejected inside
		// findKeyframeIndex.
		if (time > getDuration()) {
			throw new IllegalArgumentException("Wrong animation time.");
		} 
		
		final int beforeKeyIndex = findKeyframeIndex(time);
		final Keyframe beforeKey = keyframes.get(beforeKeyIndex);
		final float beforeKeyFirstImageTime = timeUpTo(beforeKeyIndex);
		// Example with three keyframes of dTime 0.8: time 0.8 gives index 1 and start 0.8, so
		// keyframe 1 is copied as it is.
		if (beforeKeyFirstImageTime == time) {
			// time falls exactly on a keyframe.
			grid.setVertices(beforeKey.grid.vertices);
		}
		else {
			Keyframe afterKey;
			float timeCoeff;
			float duration;

			// The last keyframe's dTime is the time spent blending back into keyframe 0. With
			// three keyframes of dTime 0.8 and time 2.0, index 2 starts at 1.6, giving (2.0 - 1.6)
			// / 0.8 = 0.5.
			if (beforeKeyIndex == keyframes.size()-1) {
				// in-between last and first
				afterKey = keyframes.get(0);
				duration = keyframes.get(keyframes.size() - 1).getDTime();
			} else {
				// in-between two consecutive
				afterKey = keyframes.get(beforeKeyIndex + 1);
				duration = timeUpTo(beforeKeyIndex + 1) - beforeKeyFirstImageTime;
			}
			timeCoeff = (time - beforeKeyFirstImageTime) / duration;
			// At time equal to the full duration, 2.4 in the example above, the coefficient is
			// exactly 1; it is held just below that.
			if(timeCoeff >= 1.0f) timeCoeff = 0.999f;
			
			blendGrids(grid, beforeKey.getGrid(), afterKey.getGrid(), timeCoeff);
		}
	}
	
	/**
	 * g1 and g2 must be same dimension.
	 * 
	 * @param alphaAnimTime
	 *            current time in relation to times of g1 and g2, 0 <= . <= 1
	 */
	private void blendGrids(final Grid blended, 
			final Grid g1, 
			final Grid g2, 
			float alphaAnimTime) {
		if (alphaAnimTime < 0 || alphaAnimTime > 1) {
			throw new IllegalArgumentException("Wrong alphaTime: "+alphaAnimTime);
		}
		// The linear time fraction is reshaped by the easing curve; g1 gets weight 1 - alpha and
		// g2 gets alpha.
		float alphaKeyframe = interpolator.interpolate(alphaAnimTime);
		
		final float[] blendedVerts = blended.vertices;
		final float[] g1Verts = g1.vertices;
		final float[] g2Verts = g2.vertices;
		
		// Both scratch colors are created once and reused for every vertex.
		PackedColor tmpCol1 = new PackedColor(0,0,0,0),
		            tmpCol2 = new PackedColor(0,0,0,0);
		// Each pass consumes one 5-float vertex: x and y are interpolated, the packed color is
		// blended per channel, and the two texture coordinates are interpolated.
		for (int attr = 0; attr < blendedVerts.length;) {
			blendedVerts[attr] = g1Verts[attr] * (1-alphaKeyframe)
					+ g2Verts[attr] * alphaKeyframe;
			attr++;
			
			blendedVerts[attr] = g1Verts[attr] * (1-alphaKeyframe)
					+ g2Verts[attr] * alphaKeyframe;
			attr++;
			
			// When both colors are equal, the blended slot takes that color as it is.
			if (g1Verts[attr] != g2Verts[attr]) {
				PackedColor.floatToPacked(g1Verts[attr], tmpCol1);
				PackedColor.floatToPacked(g2Verts[attr], tmpCol2);
				
				// Channels are truncated to int. Alpha is not written, so the result keeps g2's
				// alpha.
				tmpCol2.red = (int) (tmpCol1.red * (1-alphaKeyframe)
							+ tmpCol2.red * alphaKeyframe);
				tmpCol2.green = (int) (tmpCol1.green * (1-alphaKeyframe)
							+ tmpCol2.green * alphaKeyframe);
				tmpCol2.blue = (int) (tmpCol1.blue * (1-alphaKeyframe)
							+ tmpCol2.blue * alphaKeyframe);
				
				blendedVerts[attr] = PackedColor.packedToFloat(tmpCol2);
			} else {
				blendedVerts[attr] = g1Verts[attr];
			}
			attr++;
			
			blendedVerts[attr] = g1Verts[attr] * (1-alphaKeyframe)
					+ g2Verts[attr] * alphaKeyframe;
			attr++;
			
			blendedVerts[attr] = g1Verts[attr] * (1-alphaKeyframe)
					+ g2Verts[attr] * alphaKeyframe;
			attr++;
		}
	}
	
	/**
	 * Finds index of keyframe immediately before given time.
	 * 
	 * @return index of the last keyframe starting at or before given time,
	 *         or -1 if there are no keyframes.
	 */
	private int findKeyframeIndex(float time) {
		// The loop adds each keyframe's dTime to a running start time and stops at the first
		// keyframe that starts after time. p then points to the last keyframe starting at or
		// before it.
		if (time < 0) {
			throw new IllegalArgumentException("Wrong time value: "+time);
		}
		
		int p = -1;
		float currentTime = 0.0f;
		for (int f = 0; f < keyframes.size(); f++) {
			if (time < currentTime) {
				break;
			}
			currentTime += keyframes.get(f).getDTime();
			p++;
		}
		return p;
	}
	
	/**
	 * Returns the start time of the given keyframe, which is the sum of the dTimes before it.
	 * Passing the keyframe count gives the total duration.
	 */
	private float timeUpTo(int frame) {
		float time = 0;
		for (int f = 0; f < frame; f++) {
			time += keyframes.get(f).getDTime();
		}
		return time;
	}
	
	public final float getDuration() {
		return keyframes.size() == 0 ? 0.0f : timeUpTo(keyframes.size()); 
	}

	public final Keyframe getKeyframe(int i) {
		return keyframes.get(i);
	}
	
	/**
	 * Grid keeps its vertex array transient but writes it with its own serialization code, so a
	 * serialized Keyframe carries the full mesh.
	 */
	public static class Keyframe implements Serializable {
		private static final long serialVersionUID = 1231178453119403333L;

		protected Grid grid;
		protected float dTime;

		public Keyframe(Grid grid) {
			this.grid = grid;
			// New keyframes default to 0.8 time units until setDTime is called.
			this.dTime = 0.8f;
		}

		public final Grid getGrid() {
			return grid;
		}

		public final float getDTime() {
			return dTime;
		}

		public final void setDTime(float time) {
			this.dTime = time;
		}
	}

	/**
	 * Returns the deserialized Keyframe, or null when a class in the stream cannot be found.
	 */
	public static Keyframe loadAnimation(File f) throws IOException {
		ObjectInputStream in = null;
		FileInputStream file = null;
		try {
			in = new ObjectInputStream(new BufferedInputStream(file = new FileInputStream(f))) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					Class<?> c = super.resolveClass(desc);
					// Any class in the stream that is not a Keyframe or Grid type ends the read
					// with an InvalidClassException, which reaches the caller as an IOException.
					if (!Keyframe.class.isAssignableFrom(c) && !Grid.class.isAssignableFrom(c)) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in animation file");
					}
					return c;
				}
			};
			Keyframe img = (Keyframe) in.readObject();
			return img;
		} catch (ClassNotFoundException e) {
			// unknown class in the stream: no keyframe can be loaded
		} finally {
			if (in != null) try {
				in.close();
			} catch (IOException e) {}
			// Closes the file when the stream header could not be read.
			IoUtils.closeQuietly(file);
		}
		return null;
	}
}
