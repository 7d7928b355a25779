package com.cyvivio.charts;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;

import com.cyvivio.bplog.R;
import com.cyvivio.charts.fragments.PieChartFragment;
import com.rentavan.charts.SimpleDataAdapter;

/**
 * Pie chart of the WGH distribution for the default zoom.
 */
public final class WghDistributionFragment extends PieChartFragment {

	/**
	 * Called when the fragment is first created
	 *
	 * @param savedInstanceState A mapping from String values to various
	 *            Parcelable types, cf {@link Activity#onSaveInstanceState}
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.dataTask = new PieDataTask() {
			@Override
			protected final Object doInBackground(final Object[] params) {
				return buildAdapter();
			}

			@Override
			protected final SimpleDataAdapter<String, Double> buildAdapter() {
				// Returns null instead of querying when the fragment is leaving or the task was
				// cancelled.
				return !isDetached() && !isRemoving() && !isCancelled()
						? getHelper().buildWeightDistribution(defaultZoom) : null;
			}
		};
	}


	/**
	 * Helper to kick off the asynchronous chart data loading task
	 */
	@Override
	protected final void loadData() {
		// Executes only a pending task, because an AsyncTask cannot be run twice.
		if(dataTask != null && (dataTask.getStatus() != AsyncTask.Status.FINISHED && dataTask.getStatus() != AsyncTask.Status.RUNNING)) {
			dataTask.execute();
		}
	}


	@Override
	protected final String getChartTitle() {
		return getString(R.string.WGHDistribution);
	}


	@Override
	protected final int[] getSeriesColors() {
		// Seven colours from light blue through green, yellow and orange to dark red. Reordering
		// them changes which slice gets which colour.
		return new int[]{
			Color.argb(255, 169, 226, 243),	Color.argb(255, 0, 190, 255), Color.argb(255, 0, 204, 0),
			Color.argb(255, 255, 217, 40),	Color.argb(255, 255, 144, 0), Color.argb(255, 232, 76, 12),
			Color.argb(255, 194, 40, 3),
		};
	}
}
