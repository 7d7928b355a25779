// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// points joined by a line, with point marks.
package com.rentavan.charts;

public class LineSeries extends Series<LineSeriesStyle> {
    boolean crosshairEnabled;

    public LineSeries() {
        super(new LineSeriesStyle());
    }

    public void setCrosshairEnabled(boolean enabled) {
        crosshairEnabled = enabled;
    }
}
