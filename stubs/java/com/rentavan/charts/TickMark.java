// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// the tick-mark clipping modes.
package com.rentavan.charts;

public final class TickMark {
    public enum ClippingMode {
        TICKS_AND_LABELS_PERSIST
    }

    private TickMark() {
    }
}
