// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// an axis of numbers.
package com.rentavan.charts;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class NumberAxis extends Axis<Double, Double> {
    private NumberFormat labelFormat = new DecimalFormat("0.#");

    public NumberAxis() {
    }

    public void setLabelFormat(NumberFormat format) {
        labelFormat = format;
    }

    @Override
    double toDouble(Object value) {
        return ((Number) value).doubleValue();
    }

    @Override
    double paddingToDouble(Double padding) {
        return padding.doubleValue();
    }

    @Override
    Range<Double> createRange(double minimum, double maximum) {
        return new NumberRange(minimum, maximum);
    }

    @Override
    String formatLabel(double value) {
        return labelFormat.format(value);
    }
}
