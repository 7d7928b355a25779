/*
 * Plots blood pressure and pulse over time as date series with trend lines on a numeric y axis.
 * onCreate builds a one-shot task whose computeSeries asks the helper for series off the main
 * thread, using useAverages and defaultZoom. onPostExecute passes the resulting map to applyData,
 * which runs the inherited handling and then styles the y axis. loadData adds that axis and then
 * starts the task, but only while the task is still pending.
 */
package com.cyvivio.charts;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;

import com.cyvivio.bplog.R;
import com.cyvivio.charts.fragments.DateTrendChartFragment;
import com.cyvivio.charts.fragments.TimeChartFragment;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.SimpleDataAdapter;

import java.util.Date;
import java.util.LinkedHashMap;

public final class BpOverviewChartFragment extends DateTrendChartFragment {

    TimeChartFragment.LoadSeriesTask loadTask;


    @Override public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadTask = new TimeChartFragment.LoadSeriesTask() {
            @Override protected final Object doInBackground(final Object[] params) {
                return computeSeries();
            }

            @SuppressWarnings("unchecked")
            @Override protected final void onPostExecute(final Object result) {
                applyData((LinkedHashMap<String, SimpleDataAdapter<Date, Double>>) result);
            }

            @Override
            protected LinkedHashMap<String, SimpleDataAdapter<Date, Double>> computeSeries() {
                // A detached, removing or cancelled state yields null instead of a query.
                return isDetached() || isRemoving() || isCancelled() ?
                    null : getHelper().buildBpSeries(useAverages, defaultZoom);
            }

            @Override protected void applyData(
                final LinkedHashMap<String, SimpleDataAdapter<Date, Double>> result)
            {
                super.applyData(result);

                if(!isDetached() && !isRemoving() && isVisible()) {

                    // The title joins the pressure and pulse units because both kinds of value
                    // share this single y axis.
                    getShinobiChart().getYAxis().setTitle(getString(R.string.mmHg) + " / " + getString(R.string.PulseUnit));
                    final NumberAxis axis = (NumberAxis) getShinobiChart().getYAxis();
                    axis.setCurrentDisplayedRangePreservedOnUpdate(false);
                    axis.allowPanningOutOfMaxRange(false);
                    axis.enableGesturePanning(true);
                    axis.setRangePaddingHigh(15.0);
                    // Low padding is capped at the smallest data value. For example, a minimum of
                    // 8 gets padding 8, and a minimum of 70 gets 15.
                    axis.setRangePaddingLow(Math.min(((NumberRange) axis.getDataRange()).getMinimum(), 15.0));
                }
            }
        };
    }


    @Override protected void loadData() {
        // Runs before the task starts, so the y axis that applyData casts to NumberAxis is already
        // in place when results arrive.
        addNumberYAxis();

        if (loadTask != null &&
            loadTask.getStatus() != AsyncTask.Status.FINISHED &&
            loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadTask.execute();
        }
    }


    @Override protected String getChartTitle() {
    	return getString(R.string.BPOverview);
    }


    @Override protected int[] getSeriesColors() {
        return new int[] {
                Color.argb(255, 194, 40,    3),
                Color.argb(255,   0, 204, 0  ),
                Color.argb(255,  51, 102, 204),
                Color.argb(255, 255, 118,  18)};
    }


	@Override
	protected int[] getTrendColors() {
		// Uses the same colours as getSeriesColors, in the same order, but with alpha 200 instead
		// of 255, so trend lines draw slightly translucent.
		return new int[] {
                Color.argb(200, 194,  40,   3),
                Color.argb(200,   0, 204,   0),
                Color.argb(200,  51, 102, 204),
                Color.argb(200, 255, 118,  18)};
        }
}
