// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// the slice colours of a pie, used in turn.
package com.rentavan.charts;

import android.graphics.Color;

public class PieSeriesStyle extends SeriesStyle {
    int[] sliceColors = { Color.GRAY };

    public void setSliceColors(int[] colors) {
        sliceColors = colors;
    }
}
