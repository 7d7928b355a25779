package com.cyvivio.util;

import com.rentavan.charts.DataAdapter;

import java.util.Date;

/**
 * The points of a trend line over dates. The date charts fill it with the fitted values at the
 * first and last displayed date of a series that the given provider built.
 */
public final class TrendDataAdapter extends DataAdapter<Date, Double> {

	public TrendDataAdapter(final ChartDataProvider provider) {
		super();
	}
}
