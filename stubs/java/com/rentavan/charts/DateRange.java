// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// a range of dates.
package com.rentavan.charts;

import java.util.Date;

public class DateRange extends Range<Date> {
    public DateRange(Date minimum, Date maximum) {
        super(minimum, maximum);
    }
}
