// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// the base of the series styles.
package com.rentavan.charts;

public abstract class SeriesStyle {
}
