package com.rentavan.charts;

/**
 * An {@link AnimationCurve} that decays exponentially, scaled so that its value at t = 1 is 1.
 */
class DecayCurve extends AnimationCurve {

    private static final float DECAY_CONSTANT = -(float)Math.log(0.012f);
    private final float normalizer;

    DecayCurve() {
        // Dividing by rawValue(1) makes valueAtTime(1) equal 1. Since rawValue(0) is 0, the curve
        // runs from 0 to 1 over t in [0, 1].
        normalizer = rawValue(1);
    }

    private float rawValue(double t) {
        return (1-(float)Math.pow(Math.E, -t * DECAY_CONSTANT))/DECAY_CONSTANT;
    }

    /**
     * Get the value of the decay curve at the given value of t.
     */
    @Override
    public float valueAtTime(float t) {
        return rawValue(t) / normalizer;
    }
}
