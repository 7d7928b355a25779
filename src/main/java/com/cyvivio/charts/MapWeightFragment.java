/*
 * Plots mean arterial pressure against weight on numeric axes, loading the series on a background
 * thread the first time loadData starts the task. After the parent class applies the data,
 * applyData formats the weight labels to one decimal place and titles the weight axis with the
 * app's unit. It then disables panning on both axes and pads them so that they stay at or above
 * zero.
 */
package com.cyvivio.charts;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;

import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.R;
import com.cyvivio.charts.fragments.LineChartFragment;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.SimpleDataAdapter;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;

public final class MapWeightFragment extends LineChartFragment {
	/**
	 * Called when the fragment is first created
	 *
	 * @param savedInstanceState A mapping from String values to various
	 *            Parcelable types, cf {@link Activity#onSaveInstanceState}
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// doInBackground computes the series off the main thread, and onPostExecute applies them
		// on it.
		this.loadTask = new LoadValueSeriesTask() {
			@Override
			protected final Object doInBackground(final Object[] params) {
				return computeSeries();
			}

			@Override
			protected final void onPostExecute(final Object data) {
				applyData((LinkedHashMap<String, SimpleDataAdapter<Double, Double>>)data);
			}

			@Override
			protected final LinkedHashMap<String, SimpleDataAdapter<Double,Double>> computeSeries() {
				// Returns null instead of querying when the fragment is going away or the task was
				// cancelled.
				return !isDetached() && !isRemoving() && !isCancelled()
						? getHelper().buildMapWeightSeries(defaultZoom) : null;
			}

			@Override
			protected final void applyData(final LinkedHashMap<String, SimpleDataAdapter<Double,Double>> data) {
				super.applyData(data);

				if(!isDetached() && !isRemoving() && isVisible()) {
					// Default-locale number format with one fraction digit and HALF_EVEN rounding,
					// so 72.25 shows as 72.2 and 72.75 as 72.8.
					final DecimalFormat format = (DecimalFormat)DecimalFormat.getInstance();

					format.setMinimumFractionDigits(1);
					format.setMaximumFractionDigits(1);
					format.setRoundingMode(RoundingMode.HALF_EVEN);

					final NumberAxis xAxis = (NumberAxis)getShinobiChart().getXAxis();

					xAxis.setLabelFormat(format);
					xAxis.setTitle(getString(R.string.Weight) + " [" + BPLApp.getWeightUnit() + "]");
					// The range is recomputed from the new data on each update and panning is off,
					// so the view stays fitted to the data.
					xAxis.setCurrentDisplayedRangePreservedOnUpdate(false);
					xAxis.allowPanningOutOfMaxRange(false);
					xAxis.enableGesturePanning(false);
					xAxis.setRangePaddingHigh(1.0);
					// Low padding is at most the data minimum: a minimum weight of 0.5 gives 0.5
					// (axis from 0), and one of 80 gives 1.0 (axis from 79).
					xAxis.setRangePaddingLow(Math.min(((NumberRange) xAxis.getDataRange()).getMinimum().doubleValue(), 1.0));

					final NumberAxis yAxis = (NumberAxis)getShinobiChart().getYAxis();

					yAxis.setCurrentDisplayedRangePreservedOnUpdate(false);
					yAxis.allowPanningOutOfMaxRange(false);
					yAxis.enableGesturePanning(false);

					yAxis.setRangePaddingHigh(5.0);
					// Same cap with 5.0 on the pressure axis: a minimum of 3 gives padding 3, and
					// one of 90 gives 5.
					yAxis.setRangePaddingLow(Math.min(((NumberRange) yAxis.getDataRange()).getMinimum().doubleValue(), 5.0));
				}
			}
		};
	}


	/**
	 * Helper to kick off asynchronous chart data loading task
	 */
	@Override
	protected final void loadData() {
		useNumberXAxis();

		// Runs only from PENDING, because an AsyncTask cannot be executed twice.
		if(loadTask != null && (loadTask.getStatus() != AsyncTask.Status.FINISHED && loadTask.getStatus() != AsyncTask.Status.RUNNING)) {
			loadTask.execute();
		}
	}


	@Override
	protected final String getChartTitle() {
		return getString(R.string.MAPToWeight);
	}


	@Override
	protected final int[] getSeriesColors() {
		return new int[]{Color.argb(255, 51, 102, 204)};
	}


	@Override
	protected final int[] getTrendColors() {
		return new int[]{Color.argb(255, 128, 128, 128)};
	}

}
