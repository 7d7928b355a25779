package com.rentavan.charts;

/**
 * A {@link AnimationCurve} that is flat at 1.0.
 */
class ConstantCurve extends AnimationCurve {

    /**
     * Returns 1.0 for every t.
     *
     * @param t
     *            The position at which to sample the curve.
     * @return Always 1.0.
     */
    @Override
    public float valueAtTime(float t) {
        // Ignores t, including values outside [0, 1].
        return 1.0f;
    }
}
