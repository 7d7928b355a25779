// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// the title positions.
package com.rentavan.charts;

public final class Title {
    public enum Position {
        CENTER
    }

    private Title() {
    }
}
