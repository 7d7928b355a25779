// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// the chart's background colours.
package com.rentavan.charts;

import android.graphics.Color;

public class ChartStyle {
    int plotAreaBackgroundColor = Color.WHITE;
    int canvasBackgroundColor = Color.WHITE;
    int backgroundColor = Color.WHITE;

    public void setPlotAreaBackgroundColor(int color) {
        plotAreaBackgroundColor = color;
    }

    public void setCanvasBackgroundColor(int color) {
        canvasBackgroundColor = color;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }
}
