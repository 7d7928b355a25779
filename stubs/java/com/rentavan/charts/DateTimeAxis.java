// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// an axis of dates.
package com.rentavan.charts;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateTimeAxis extends Axis<Date, DateFrequency> {
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    public DateTimeAxis() {
    }

    @Override
    double toDouble(Object value) {
        return ((Date) value).getTime();
    }

    @Override
    double paddingToDouble(DateFrequency padding) {
        return padding.toMillis();
    }

    @Override
    Range<Date> createRange(double minimum, double maximum) {
        if (Double.isNaN(minimum) || Double.isNaN(maximum)) {
            return new DateRange(null, null);
        }
        return new DateRange(new Date((long) minimum), new Date((long) maximum));
    }

    @Override
    String formatLabel(double value) {
        return new SimpleDateFormat("d MMM").format(new Date((long) value));
    }

    @Override
    double unit() {
        return DAY;
    }

    /** Ticks at whole multiples of a number of days. */
    @Override
    double[] ticks(double min, double max) {
        final double days = Math.max(1d, Math.ceil((max - min) / DAY / 5d));
        return stepTicks(min, max, days * DAY);
    }
}
