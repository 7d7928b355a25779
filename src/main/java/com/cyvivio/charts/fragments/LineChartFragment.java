/*
 * Number-axis charts loaded off the UI thread: a LoadValueSeriesTask computes the series map in
 * the background, then on the UI thread passes it to plotValueSeries while the fragment is still
 * attached and visible. Each series is plotted as colored points, joined when useAverages is set,
 * with a helper-built trend line when showTrendLines is set; a null map instead asks a
 * RefreshListener activity to refresh.
 */
package com.cyvivio.charts.fragments;

import android.os.AsyncTask;

import com.cyvivio.callback.RefreshListener;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.PointStyle;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SimpleDataAdapter;

import java.util.LinkedHashMap;

public abstract class LineChartFragment extends NumberChartFragment {

	/**
	 * Raw AsyncTask: the result is cast in onPostExecute, so the map type computeSeries returns is
	 * what arrives there.
	 */
	public abstract class LoadValueSeriesTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			return computeSeries();
		}

		@Override
		protected void onPostExecute(Object result) {
			applyData((LinkedHashMap<String, SimpleDataAdapter<Double, Double>>) result);
		}

		protected abstract LinkedHashMap<String, SimpleDataAdapter<Double, Double>> computeSeries();

		protected void applyData(LinkedHashMap<String, SimpleDataAdapter<Double, Double>> adapterMap) {
			// A result that arrives after the fragment is detached, removing or hidden is dropped
			// without plotting.
			if(isDetached() || isRemoving() || !isVisible()) {
				return;
			}

			plotValueSeries(adapterMap);
		}
	}

	public LoadValueSeriesTask loadTask;

	protected abstract int[] getTrendColors();

	void plotValueSeries(LinkedHashMap<String, SimpleDataAdapter<Double, Double>> sds) {
		if(sds != null) {
			ShinobiChart chart = getShinobiChart();
			int[] colors = getSeriesColors();
			int[] trendColors = getTrendColors();

			// The map's insertion order decides which colors[i] and trendColors[i] each series
			// gets.
			String[] names = new String[sds.keySet().size()];
			sds.keySet().toArray(names);

			int size = sds.size();

			for(int i = 0; i < size; i++) {
				LineSeries series = new LineSeries();
				PointStyle pointStyle = new PointStyle();
				LineSeriesStyle style = (LineSeriesStyle) series.getStyle();
				style.setLineColor(colors[i]);
				pointStyle.setRadius(2.25f);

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
					// Trend lines come whole from the helper; only their color, width and hidden
					// points are set here, and they stay out of the legend.
					LineSeries trendSeries = getHelper().buildTrendLine(sds.get(names[i]).getDataPointsForDisplay());
					((LineSeriesStyle) trendSeries.getStyle()).setLineColor(trendColors[i]);
					((LineSeriesStyle) trendSeries.getStyle()).setLineWidth(2.5f);
					((LineSeriesStyle) trendSeries.getStyle()).getPointStyle().setPointsShown(false);
					trendSeries.setShownInLegend(false);
					chart.addSeries(trendSeries);
				}
			}
		} else {
			if(getActivity() instanceof RefreshListener) {
				((RefreshListener) getActivity()).onRefresh();
			}
		}
	}

	@Override
	public final void onPrevious() {
		// Paging only cancels an unfinished load; onNext below does the same.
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
