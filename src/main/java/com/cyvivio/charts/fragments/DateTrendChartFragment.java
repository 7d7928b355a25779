/*
 * Plots each date-keyed series as colored points, joined by lines when useAverages is set, and
 * with showTrendLines adds a straight least-squares trend line per series from its first to its
 * last displayed point. The paging callbacks only cancel an unfinished loadTask; starting that
 * task and supplying series and trend colors is left to subclasses.
 */
package com.cyvivio.charts.fragments;

import android.os.AsyncTask;

import com.cyvivio.util.ChartDataProvider;
import com.cyvivio.util.TrendDataAdapter;
import com.rentavan.charts.Data;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.PointStyle;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SimpleDataAdapter;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public abstract class DateTrendChartFragment extends TimeChartFragment {
	public LoadSeriesTask loadTask;

	protected abstract int[] getTrendColors();

	@Override
	protected final void plotSeries(LinkedHashMap<String, SimpleDataAdapter<Date, Double>> sds) {
		ShinobiChart chart = getShinobiChart();
		int[] colors = getSeriesColors();
		int[] trendColors = getTrendColors();

		// Names follow the map's insertion order, so the i-th inserted series takes colors[i] and
		// trendColors[i]; both arrays need at least that many entries.
		String[] names = new String[sds.keySet().size()];
		sds.keySet().toArray(names);

		int size = sds.size();

		for(int i = 0; i < size; i++) {
			LineSeries series = new LineSeries();
			PointStyle pointStyle = new PointStyle();
			LineSeriesStyle style = (LineSeriesStyle) series.getStyle();
			style.setLineColor(colors[i]);
			pointStyle.setRadius(2.25f);

			// Without averages the connecting line is hidden and only the points show.
			if(useAverages) {
				style.setLineWidth(1.75f);
			} else {
				style.setLineShown(false);
			}

			pointStyle.setPointsShown(true);
			pointStyle.setColor(colors[i]);
			pointStyle.setInnerColor(colors[i]);

			style.setPointStyle(pointStyle);
			series.setDataAdapter(sds.get(names[i]));
			series.setTitle(names[i]);
			series.setShownInLegend(true);
			chart.addSeries(series);
		}

		if(showTrendLines) {
			for(int i = 0; i < size; i++) {
				ChartDataProvider helper = getHelper();
				List<Data<Date, Double>> dataPoints = sds.get(names[i]).getDataPointsForDisplay();

				SimpleRegression fitter = new SimpleRegression();

				// Dates are fitted as epoch milliseconds against the y values.
				for(int j = 0, s = dataPoints.size();j < s;j++) {
					Data<Date, Double> data = dataPoints.get(j);
					long xValue = data.getX().getTime();
					double yValue = data.getY().doubleValue();
					fitter.addData(xValue, yValue);
				}

				DataAdapter<Date, Double> sd = new TrendDataAdapter(helper);
				LineSeries series = new LineSeries();
				// Two predicted endpoints draw the whole straight line; for points 120 at day 0
				// and 130 at day 1 they are 120 and 130. An empty series fails at get(0), and with
				// one point predict returns NaN.
				Data<Date, Double> start = dataPoints.get(0);
				double startTrend = fitter.predict(start.getX().getTime());
				sd.add(new DataPoint<Date, Double>(start.getX(), startTrend));

				Data<Date, Double> end = dataPoints.get(dataPoints.size() - 1);
				double endTrend = fitter.predict(end.getX().getTime());
				sd.add(new DataPoint<Date, Double>(end.getX(), endTrend));

				series.setDataAdapter(sd);

				((LineSeriesStyle) series.getStyle()).setLineColor(trendColors[i]);
				((LineSeriesStyle) series.getStyle()).setLineWidth(1.25f);
				((LineSeriesStyle) series.getStyle()).getPointStyle().setPointsShown(false);
				series.setShownInLegend(false);
				chart.addSeries(series);
			}
		}
	}

	@Override
	public final void onPrevious() {
		// Only cancels a load still pending or running; onNext does the same, and neither starts a
		// new load.
		if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
	}

	@Override
	public final void onNext() {
		if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
	}
}
