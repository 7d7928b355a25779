/*
 * Chooses which PointStyleRenderer draws a point: NO_OP when the series has no point style,
 * otherwise BELOW_BASELINE or NORMAL by comparing the point with the baseline.
 */
package com.rentavan.charts;

interface PointStyleChooser {

    PointStyleChooser DEFAULT = new PointStyleChooser() {
        @Override
        public final PointStyleRenderer choose(boolean hasPointStyle,
                                               InternalDataPoint point,
                                               float baseLine,
                                               Series.Orientation orientation) {
            PointStyleRenderer objectToReturn = PointStyleRenderer.NO_OP;
            if (hasPointStyle) {
                // Horizontal series compare y against the baseline and others compare x; a point
                // exactly on the baseline is NORMAL, since the test is strictly less than.
                if (orientation == Series.Orientation.HORIZONTAL) {
                    objectToReturn = point.y < baseLine
                            ? PointStyleRenderer.BELOW_BASELINE
                            : PointStyleRenderer.NORMAL;
                } else {
                    objectToReturn = point.x < baseLine
                            ? PointStyleRenderer.BELOW_BASELINE
                            : PointStyleRenderer.NORMAL;
                }
            }

            return objectToReturn;
        }
    };

    PointStyleRenderer choose(boolean hasPointStyle,
                              InternalDataPoint point,
                              float baseLine,
                              Series.Orientation orientation);

}
