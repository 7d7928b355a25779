// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// a pie: one slice per data point, its size the y value, its label the x value.
package com.rentavan.charts;

public class PieSeries extends Series<PieSeriesStyle> {
    public PieSeries() {
        super(new PieSeriesStyle());
    }

    int sliceColor(int index) {
        final int[] colors = getStyle().sliceColors;
        return colors[index % colors.length];
    }
}
