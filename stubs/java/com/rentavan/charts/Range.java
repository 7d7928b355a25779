// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// a closed interval of axis values.
package com.rentavan.charts;

public abstract class Range<T> {
    private final T minimum;
    private final T maximum;

    Range(T minimum, T maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public T getMinimum() {
        return minimum;
    }

    public T getMaximum() {
        return maximum;
    }
}
