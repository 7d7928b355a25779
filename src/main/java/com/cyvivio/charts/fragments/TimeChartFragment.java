/*
 * Date-axis charts loaded by LoadSeriesTask: the background result is applied on the UI thread,
 * adding a y-axis and a date x-axis before plotSeries draws it.
 */
package com.cyvivio.charts.fragments;

import android.os.AsyncTask;

import com.cyvivio.callback.RefreshListener;
import com.rentavan.charts.DateFrequency;
import com.rentavan.charts.DateRange;
import com.rentavan.charts.DateTimeAxis;
import com.rentavan.charts.SimpleDataAdapter;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

public abstract class TimeChartFragment extends BaseChartFragment {

	protected abstract void plotSeries(LinkedHashMap<String, SimpleDataAdapter<Date, Double>> sds);

	public abstract class LoadSeriesTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			return computeSeries();
		}

		@Override
		protected void onPostExecute(Object result) {
			applyData((LinkedHashMap<String, SimpleDataAdapter<Date, Double>>) result);
		}

		protected abstract LinkedHashMap<String, SimpleDataAdapter<Date, Double>> computeSeries();

		protected void applyData(LinkedHashMap<String, SimpleDataAdapter<Date, Double>> adapterMap) {
			if(isDetached() || isRemoving() || !isVisible()) {
				return;
			}

			addNumberYAxis();

			if(adapterMap != null) {
				// The first series in the map sets the visible range, so the map and that series
				// must each hold at least one entry.
				SimpleDataAdapter<Date, Double> sample = (SimpleDataAdapter<Date, Double>) adapterMap.values().toArray()[0];
				DateTimeAxis xAxis = new DateTimeAxis();
				styleAxis(xAxis);
				xAxis.setRangePaddingHigh(new DateFrequency(1, DateFrequency.Denomination.DAYS));
				xAxis.setRangePaddingLow(new DateFrequency(1, DateFrequency.Denomination.DAYS));

				Date lastEntry = sample.get(sample.size() - 1).getX();
				// The view ends at the last entry and starts zoomLevel days earlier; with
				// zoomLevel 30 it shows the 30 days up to that entry, padded by one day on each
				// side.
				Date leftMargin = new Date(lastEntry.getTime() - TimeUnit.DAYS.toMillis(zoomLevel));
				xAxis.setDefaultRange(new DateRange(leftMargin, lastEntry));
				xAxis.requestCurrentDisplayedRange(leftMargin, lastEntry);

				getShinobiChart().addXAxis(xAxis);
				plotSeries(adapterMap);
			} else {
				if(getActivity() instanceof RefreshListener) {
					((RefreshListener) getActivity()).onRefresh();
				}
			}
		}
	}
}
