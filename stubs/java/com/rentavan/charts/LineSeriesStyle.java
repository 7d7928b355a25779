// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// the line and point style of a line series.
package com.rentavan.charts;

import android.graphics.Color;

public class LineSeriesStyle extends SeriesStyle {
    int lineColor = Color.BLACK;
    float lineWidth = 1f;
    boolean lineShown = true;
    private PointStyle pointStyle = new PointStyle();

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setLineShown(boolean shown) {
        lineShown = shown;
    }

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }
}
