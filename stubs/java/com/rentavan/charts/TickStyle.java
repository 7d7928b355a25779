// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// an axis' tick marks and labels.
package com.rentavan.charts;

import android.graphics.Color;

public class TickStyle {
    int lineColor = Color.BLACK;
    boolean minorTicksShown;
    float labelTextSize = 12f;

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setMinorTicksShown(boolean shown) {
        minorTicksShown = shown;
    }

    public void setLabelTextSize(float size) {
        labelTextSize = size;
    }
}
