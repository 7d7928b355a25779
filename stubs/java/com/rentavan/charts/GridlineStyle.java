// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// an axis' grid lines.
package com.rentavan.charts;

import android.graphics.Color;

public class GridlineStyle {
    boolean gridlinesShown;
    int lineColor = Color.LTGRAY;

    public void setGridlinesShown(boolean shown) {
        gridlinesShown = shown;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }
}
