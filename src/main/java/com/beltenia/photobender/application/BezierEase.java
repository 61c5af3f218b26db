package com.beltenia.photobender.application;

/**
 * Cubic ease curve from 0 to 1.
 */
public final class BezierEase {

	public double tension = 0.7;

	double cubicCoef;

	double quadraticCoef;

	double linearCoef;

	public BezierEase() {
		setTension(tension);
	}

	/**
	 * Synchronized with interpolate() so a call never mixes old and new coefficients.
	 */
	public synchronized void setTension(double tension) {
		this.tension = tension;
		cubicCoef = -2 * (1 - tension);
		quadraticCoef = 3 * (1 - tension);
		linearCoef = tension;
	}

	/**
	 * Evaluates the ease curve.
	 *
	 * @param t
	 * 		value for which you want this curve to calculate y
	 * @return y corresponding to given t.
	 */
	public synchronized float interpolate(float t) {
		// y = -2(1-k)t^3 + 3(1-k)t^2 + k*t, so y(0)=0 and y(1)=1 for any tension k, with slope k
		// at 0. With k=0.7 and t=0.5, y=0.5.
		return (float) (((cubicCoef * t + quadraticCoef) * t + linearCoef) * t);
	}
}
