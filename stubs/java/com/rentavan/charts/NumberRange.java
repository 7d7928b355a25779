// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// a range of numbers; an empty range holds NaN bounds.
package com.rentavan.charts;

public class NumberRange extends Range<Double> {
    public NumberRange(Double minimum, Double maximum) {
        super(minimum, maximum);
    }
}
