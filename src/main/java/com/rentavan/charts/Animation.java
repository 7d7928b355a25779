package com.rentavan.charts;

abstract class Animation {

	private float	elapsed;
	private float	duration;
	private boolean	reversed;

	public Animation() {
		elapsed = 0f;
		duration = 1f / 60f;
	}

	float getElapsed() {
		return elapsed;
	}

	float getProgress() {
		// Fraction of the duration; 0.5s elapsed of 2s gives 0.25. Elapsed time is not clamped, so
		// this can leave 0..1.
		return elapsed / duration;
	}

	public float getDuration() {
		return duration;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	/**
	 * Advance the animation's internal "elapsed" time by the given value. Can also
	 * advance backwards when the animation is reversed.
	 * 
	 * @param f
	 *            some number of elapsed seconds in animation time
	 */
	void advance(float f) {
		if (reversed) {
			elapsed = elapsed - f;
		} else {
			elapsed += f;
		}
	}

	/**
	 * Animations are initially setup going forward. Calling this method with true makes
	 * {@link #advance(float)} decrement elapsed time and sets elapsed time to the full duration;
	 * calling it with false resets elapsed time to zero.
	 */
	void setReversed(boolean reversed) {
		this.reversed = reversed;
		if (reversed) {
			elapsed = duration;
		} else {
			elapsed = 0f;
		}
	}

	boolean isFinished() {
		// Reversed runs finish at zero elapsed time, forward runs at the full duration.
		return reversed ? elapsed <= 0f : elapsed >= duration;
	}
}
