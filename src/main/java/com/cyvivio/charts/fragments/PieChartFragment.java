package com.cyvivio.charts.fragments;

import android.os.AsyncTask;

import com.cyvivio.callback.RefreshListener;
import com.rentavan.charts.PieSeries;
import com.rentavan.charts.SimpleDataAdapter;

/**
 * Base for the distribution charts: a background task builds one adapter of labelled shares, which
 * is drawn as the slices of a pie in the order and colours of getSeriesColors().
 */
public abstract class PieChartFragment extends BaseChartFragment {

	public abstract class PieDataTask extends AsyncTask {

		protected abstract SimpleDataAdapter<String, Double> buildAdapter();

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			// Results that arrive after the fragment has left the screen are dropped.
			if(isDetached() || isRemoving() || !isVisible()) {
				return;
			}

			plotPie((SimpleDataAdapter<String, Double>) result);
		}
	}

	public PieDataTask dataTask;

	/**
	 * A null adapter asks the activity to refresh. Otherwise the slices are added as one series.
	 */
	void plotPie(SimpleDataAdapter<String, Double> adapter) {
		if(adapter != null) {
			PieSeries series = new PieSeries();
			series.getStyle().setSliceColors(getSeriesColors());
			series.setDataAdapter(adapter);
			series.setTitle(getChartTitle());
			series.setShownInLegend(true);
			getShinobiChart().addSeries(series);
		} else {
			if(getActivity() instanceof RefreshListener) {
				((RefreshListener) getActivity()).onRefresh();
			}
		}
	}

	@Override
	public final void onPrevious() {
		// Paging only cancels an unfinished load, with interruption allowed.
		if(dataTask != null && dataTask.getStatus() != AsyncTask.Status.FINISHED) {
			dataTask.cancel(true);
		}
	}

	@Override
	public final void onNext() {
		if(dataTask != null && dataTask.getStatus() != AsyncTask.Status.FINISHED) {
			dataTask.cancel(true);
		}
	}
}
