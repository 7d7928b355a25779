// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// the crosshair settings (the stand-in draws no crosshair).
package com.rentavan.charts;

public class Crosshair {
    public enum Mode {
        SINGLE_SERIES
    }

    Mode mode;
    boolean lineSeriesInterpolationEnabled = true;

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setLineSeriesInterpolationEnabled(boolean enabled) {
        lineSeriesInterpolationEnabled = enabled;
    }
}
