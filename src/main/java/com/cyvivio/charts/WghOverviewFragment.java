/*
 * Charts weight over time on a date axis, with the data built on a background thread the first
 * time loadData starts the task. The helper builds the series from the inherited useAverages and
 * defaultZoom values, and the parent class applies them. The y axis is then refitted on each
 * update, allowed to pan only within its data range and padded toward zero.
 */
package com.cyvivio.charts;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;

import com.cyvivio.bplog.R;
import com.cyvivio.charts.fragments.DateTrendChartFragment;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.SimpleDataAdapter;

import java.util.Date;
import java.util.LinkedHashMap;

public final class WghOverviewFragment extends DateTrendChartFragment {

	/**
	 * Called when the fragment is first created
	 *
	 * @param savedInstanceState A mapping from String values to various
	 *            Parcelable types, cf {@link Activity#onSaveInstanceState}
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.loadTask = new LoadSeriesTask() {
			@Override
			protected final Object doInBackground(final Object[] params) {
				return computeSeries();
			}

			@Override
			protected final void onPostExecute(final Object data) {
				applyData((LinkedHashMap<String, SimpleDataAdapter<Date, Double>>)data);
			}

			@Override
			protected final LinkedHashMap<String, SimpleDataAdapter<Date,Double>> computeSeries() {
				// Yields null instead of a query when the fragment is leaving or the task was
				// cancelled.
				return !isDetached() && !isRemoving() && !isCancelled()
						? getHelper().buildWeightSeries(useAverages, defaultZoom) : null;
			}

			@Override
			protected final void applyData(final LinkedHashMap<String, SimpleDataAdapter<Date,Double>> data) {
				super.applyData(data);

				// Axis changes are made only while the fragment is still attached and shown.
				if(!isDetached() && !isRemoving() && isVisible()) {
					final NumberAxis yAxis = (NumberAxis)getShinobiChart().getYAxis();

					yAxis.setCurrentDisplayedRangePreservedOnUpdate(false);
					yAxis.allowPanningOutOfMaxRange(false);
					// Panning is on here, but allowPanningOutOfMaxRange(false) keeps it inside the
					// data range.
					yAxis.enableGesturePanning(true);

					yAxis.setRangePaddingHigh(15.0);
					// Low padding is capped at the data minimum: a minimum of 10 gives 10 (axis
					// from 0), and one of 72 gives 15 (axis from 57).
					yAxis.setRangePaddingLow(Math.min(((NumberRange) yAxis.getDataRange()).getMinimum().doubleValue(), 15.0));
				}
			}
		};
	}


	/**
	 * Helper to kick off asynchronous chart data loading task
	 */
	@Override
	protected final void loadData() {
		// Executes only a PENDING task, so repeated calls do not start it twice.
		if(loadTask != null && (loadTask.getStatus() != AsyncTask.Status.FINISHED && loadTask.getStatus() != AsyncTask.Status.RUNNING)) {
			loadTask.execute();
		}
	}


	@Override
	protected final String getChartTitle() {
		return getString(R.string.WGHOverview);
	}


	@Override
	protected final int[] getSeriesColors() {
		return new int[]{
			Color.argb(255, 255, 118, 18),	Color.argb(255, 255, 217, 40), Color.argb(255, 0, 190, 255)
		};
	}


	@Override
	protected final int[] getTrendColors() {
		// Same RGB as the series colours, but at alpha 200, paired by index.
		return new int[]{
			Color.argb(200, 255, 118, 18), Color.argb(200, 255, 217, 40), Color.argb(200, 0, 190, 255)
		};
	}

}
