package com.rentavan.charts;

abstract class Animation {

	private float	a;	// elapsed time
	private float	b;	// duration
	private boolean	c;	// reversed

	public Animation() {
		a = 0f;
		b = 1f / 60f;
	}

	float a() {
		return a;
	}

	float b() {
		// Fraction of the duration; 0.5s elapsed of 2s gives 0.25. Elapsed time is not clamped, so
		// this can leave 0..1.
		return a / b;
	}

	public float getDuration() {
		return b;
	}

	public void setDuration(float b) {
		this.b = b;
	}

	/**
	 * Advance the animation's internal "elapsed" time by the given value. Can also
	 * advance backwards when the animation is reversed.
	 * 
	 * @param f
	 *            some number of elapsed seconds in animation time
	 */
	void a(float f) {
		if (c) {
			a = a - f;
		} else {
			a += f;
		}
	}

	/**
	 * Animations are initially setup going forward. Calling this method with true makes
	 * {@link #a(float)} decrement elapsed time and sets elapsed time to the full duration;
	 * calling it with false resets elapsed time to zero.
	 */
	void a(boolean c) {
		this.c = c;
		if (c) {
			a = b;
		} else {
			a = 0f;
		}
	}

	boolean isFinished() {
		// Reversed runs finish at zero elapsed time, forward runs at the full duration.
		return c ? a <= 0f : a >= b;
	}
}
