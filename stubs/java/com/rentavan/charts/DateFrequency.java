// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// a span of time, used as range padding of a date axis.
package com.rentavan.charts;

import java.util.concurrent.TimeUnit;

public class DateFrequency {
    public enum Denomination {
        DAYS(TimeUnit.DAYS.toMillis(1));

        final long millis;

        Denomination(long millis) {
            this.millis = millis;
        }
    }

    private final int count;
    private final Denomination denomination;

    public DateFrequency(int count, Denomination denomination) {
        this.count = count;
        this.denomination = denomination;
    }

    long toMillis() {
        return count * denomination.millis;
    }
}
