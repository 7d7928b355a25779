// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// an axis: its settings, the series drawn against it, its data range and the range it shows.
package com.rentavan.charts;

import java.util.List;

public abstract class Axis<T, U> {
    public enum Position {
        NORMAL
    }

    private final AxisStyle style = new AxisStyle();
    /** Series drawn against this axis; they are added by the chart in addSeries. */
    final List<Series<?>> series = new NonNullList<Series<?>>();
    /** True when the chart holds this axis as an x axis. */
    boolean horizontal;

    String title;
    Position position = Position.NORMAL;
    boolean gesturePanning;
    boolean gestureZooming;
    boolean momentumPanning;
    boolean panningOutOfMaxRange = true;
    boolean panningOutOfDefaultRange = true;
    boolean displayedRangePreservedOnUpdate;
    TickMark.ClippingMode clippingModeHigh;
    TickMark.ClippingMode clippingModeLow;
    private U paddingHigh;
    private U paddingLow;
    private Range<T> defaultRange;
    private T requestedMinimum;
    private T requestedMaximum;

    /** The numeric value of an axis value (a number, or a date in epoch milliseconds). */
    abstract double toDouble(Object value);

    /** The numeric size of a range padding; null or NaN counts as none. */
    abstract double paddingToDouble(U padding);

    abstract Range<T> createRange(double minimum, double maximum);

    abstract String formatLabel(double value);

    public AxisStyle getStyle() {
        return style;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public void enableGesturePanning(boolean enable) {
        gesturePanning = enable;
    }

    public void enableGestureZooming(boolean enable) {
        gestureZooming = enable;
    }

    public void enableMomentumPanning(boolean enable) {
        momentumPanning = enable;
    }

    public void allowPanningOutOfMaxRange(boolean allow) {
        panningOutOfMaxRange = allow;
    }

    public void allowPanningOutOfDefaultRange(boolean allow) {
        panningOutOfDefaultRange = allow;
    }

    public void setCurrentDisplayedRangePreservedOnUpdate(boolean preserved) {
        displayedRangePreservedOnUpdate = preserved;
    }

    public void setTickMarkClippingModeHigh(TickMark.ClippingMode mode) {
        clippingModeHigh = mode;
    }

    public void setTickMarkClippingModeLow(TickMark.ClippingMode mode) {
        clippingModeLow = mode;
    }

    public void setRangePaddingHigh(U padding) {
        paddingHigh = padding;
    }

    public void setRangePaddingLow(U padding) {
        paddingLow = padding;
    }

    public void setDefaultRange(Range<T> range) {
        defaultRange = range;
    }

    public boolean requestCurrentDisplayedRange(T minimum, T maximum) {
        requestedMinimum = minimum;
        requestedMaximum = maximum;
        return true;
    }

    /**
     * The smallest and largest value of the series drawn against this axis (x values on an x axis,
     * y values on a y axis). With no series or no points both bounds are NaN; never null.
     */
    public Range<T> getDataRange() {
        double min = Double.NaN;
        double max = Double.NaN;
        for (Series<?> s : series) {
            if (s.dataAdapter == null) {
                continue;
            }
            for (Data<?, ?> point : s.dataAdapter.getDataPointsForDisplay()) {
                final Object value = horizontal ? point.getX() : point.getY();
                if (value == null) {
                    continue;
                }
                final double v = toDouble(value);
                if (Double.isNaN(v)) {
                    continue;
                }
                min = Double.isNaN(min) ? v : Math.min(min, v);
                max = Double.isNaN(max) ? v : Math.max(max, v);
            }
        }
        return createRange(min, max);
    }

    /**
     * The range drawn: the requested range, else the default range, else the data range; widened
     * by the paddings. Null when there is nothing to show.
     */
    double[] displayedRange() {
        Range<T> range = getDataRange();
        if (requestedMinimum != null && requestedMaximum != null) {
            range = createRange(toDouble(requestedMinimum), toDouble(requestedMaximum));
        } else if (defaultRange != null) {
            range = defaultRange;
        }
        if (range.getMinimum() == null || range.getMaximum() == null) {
            return null;
        }
        final double min = toDouble(range.getMinimum());
        final double max = toDouble(range.getMaximum());
        if (Double.isNaN(min) || Double.isNaN(max)) {
            return null;
        }
        return span(min - padding(paddingLow), max + padding(paddingHigh));
    }

    private double padding(U padding) {
        final double p = padding == null ? 0d : paddingToDouble(padding);
        return Double.isNaN(p) ? 0d : p;
    }

    /** A range of non-zero width: a single value is widened by one unit each side. */
    double[] span(double min, double max) {
        if (max <= min) {
            return new double[] { min - unit(), min + unit() };
        }
        return new double[] { min, max };
    }

    /** The step used to widen a single-value range. */
    double unit() {
        return 1d;
    }

    /** Tick values at a step of 1, 2 or 5 times a power of ten, about five per range. */
    double[] ticks(double min, double max) {
        final double raw = (max - min) / 5d;
        final double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        final double f = raw / magnitude;
        final double step = (f < 1.5 ? 1 : f < 3.5 ? 2 : f < 7.5 ? 5 : 10) * magnitude;
        return stepTicks(min, max, step);
    }

    static double[] stepTicks(double min, double max, double step) {
        final double first = Math.ceil(min / step) * step;
        final int count = Math.max(0, (int) Math.floor((max - first) / step + 1e-9) + 1);
        final double[] ticks = new double[Math.min(count, 50)];
        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = first + i * step;
        }
        return ticks;
    }
}
