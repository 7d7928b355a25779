package com.rentavan.charts;

/**
 * A <code>BounceDelayAnimationCurve</code> applied to a
 * <code>SeriesAnimation</code> runs the curve over the first half of the animation and then holds
 * its end value for the second half.
 */
public class BounceDelayAnimationCurve extends AnimationCurve {

    /**
     * For example, time 0.25 gives bounce(0.5), and any time above 0.5 gives bounce(1.0).
     */
    @Override
    public float valueAtTime(float time) {
        if (time > 0.5f) {
            time = 1.0f;
        } else {
            time *= 2.0f;
        }
        return bounce(time);
    }
}
