// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// an axis' alternating stripes.
package com.rentavan.charts;

public class GridStripeStyle {
    boolean gridStripesShown;

    public void setGridStripesShown(boolean shown) {
        gridStripesShown = shown;
    }
}
