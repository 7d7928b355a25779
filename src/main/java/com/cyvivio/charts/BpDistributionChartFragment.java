/*
 * Shows a pie chart of how readings fall into the categories of the blood pressure classification
 * standard stored in the default shared preferences. loadData reads that standard into
 * classification and then starts the background task made in onCreate. The task's buildAdapter
 * passes the standard and defaultZoom to the helper. getSeriesColors picks a palette for the same
 * standard.
 */
package com.cyvivio.charts;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.cyvivio.bplog.AppPaths;
import com.cyvivio.bplog.R;
import com.cyvivio.charts.fragments.PieChartFragment;
import com.cyvivio.util.BloodPressureClassifier;
import com.rentavan.charts.SimpleDataAdapter;

public final class BpDistributionChartFragment extends PieChartFragment {

	BloodPressureClassifier.ClassificationStandard classification;


	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created once per fragment instance. The task runs at most once, because loadData
		// executes it only while its status is still PENDING.
		dataTask = new PieDataTask() {

			@Override protected final Object doInBackground(final Object[] params) {
				return buildAdapter();
			}

		    @Override protected final SimpleDataAdapter<String, Double> buildAdapter() {
				// Returns null without querying when the fragment is detached or being removed, or
				// when the task was cancelled.
				return isDetached() || isRemoving() || isCancelled() ?
		            null : getHelper().buildClassificationDistribution(defaultZoom, classification);
			}
		};
	}


	@Override protected void loadData() {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// This must come before execute, because the background query reads classification.
		// valueOf throws IllegalArgumentException if the stored string names no constant.
		classification = BloodPressureClassifier.ClassificationStandard.valueOf(
		    BloodPressureClassifier.ClassificationStandard.class,
		    prefs.getString("bpClassification", AppPaths.SettingKeys.defaultClassification));

        if (dataTask != null && dataTask.getStatus() != AsyncTask.Status.FINISHED &&
            dataTask.getStatus() != AsyncTask.Status.RUNNING) {
        	dataTask.execute();
        }
	}


	@Override protected String getChartTitle() {
	    return getString(R.string.BPDistribution);
	}


	@Override protected int[] getSeriesColors() {
		final int[] colors;
		// Needs loadData to have set classification first, because a null value makes this switch
		// throw NullPointerException. JNC7 gets five colours, ESC gets eight and AHA gets six.
		switch (classification) {
			case JNC7:
				colors = new int[] {
						Color.argb(255, 0, 190, 255),
						Color.argb(255, 0, 204,   0),
						Color.argb(255, 255, 217, 40),
						Color.argb(255, 255, 118, 18),
						Color.argb(255, 194, 40,    3)};
				break;
			case ESC:
				colors = new int[] {
						Color.argb(255,   0, 190, 255),
						Color.argb(255,  61, 255,  96),
						Color.argb(255,   0, 204,   0),
						Color.argb(255, 209, 232,   8),
						Color.argb(255, 255, 217,  40),
						Color.argb(255, 255, 118,  18),
						Color.argb(255, 194,  40,   3),
						Color.argb(255, 255, 230, 132)};
				break;
			case AHA:
				colors = new int[] {
					Color.argb(255,   0, 190, 255),
					Color.argb(255,   0, 204,   0),
					Color.argb(255, 209, 232,   8),
					Color.argb(255, 255, 217,  40),
					Color.argb(255, 255, 118,  18),
					Color.argb(255, 194,  40,   3)};
				break;
			default:
				throw new IllegalStateException("Unsupported classification standard");
		}
		return colors;
	}
}
