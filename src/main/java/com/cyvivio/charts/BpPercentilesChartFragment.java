/*
 * Draws one line per blood pressure measure, plotting sorted values against their percentile on a
 * fixed 0 to 100 x axis. PercentilesLoadTask fetches a map of value arrays off the main thread.
 * Back on the main thread it builds one styled LineSeries per entry and sets up both axes. If
 * nothing came back, it asks the hosting activity to show its no data state. loadData starts the
 * single task only while it is pending, and onNext and onPrevious cancel it if it has not
 * finished.
 */
package com.cyvivio.charts;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;

import com.cyvivio.bplog.R;
import com.cyvivio.callback.PagingListener;
import com.cyvivio.callback.RefreshListener;
import com.cyvivio.charts.fragments.NumberChartFragment;
import com.cyvivio.util.ChartDataProvider;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.PointStyle;
import com.rentavan.charts.ShinobiChart;

import java.util.Arrays;
import java.util.LinkedHashMap;

public final class BpPercentilesChartFragment extends NumberChartFragment implements PagingListener {

    PercentilesLoadTask loadTask;


    /**
     * This is a raw AsyncTask, so the result travels as Object and is cast back to the map type in
     * onPostExecute.
     */
    final class PercentilesLoadTask extends AsyncTask {
        private ChartDataProvider dataSource;


        @SuppressWarnings("unchecked")
        @Override protected Object doInBackground(final Object[] params) {

            LinkedHashMap<String, double[]> result = null;
            if (!isDetached() && !isRemoving() && !isCancelled()) {
                // The provider is built on first use from the application context rather than from
                // the activity itself.
                if (dataSource == null) {
                    dataSource = new ChartDataProvider(getActivity().getApplicationContext());
                }
                result = dataSource.buildBpArrays(defaultZoom);
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override protected void onPostExecute(final Object result) {
            final LinkedHashMap<String, double[]> vals = (LinkedHashMap<String, double[]>) result;

            // Checked again on the main thread, because the fragment may have been detached or
            // hidden while the query ran. A null map with the fragment visible reaches the else
            // branch; under ChartsActivity that call to onRefresh shows the no data overlay.
            if (!isDetached() && !isRemoving() && isVisible()) {
                if (vals != null) {
                    final ShinobiChart chart = getShinobiChart();
                    final int colors[] = getSeriesColors();
                    // Keys are copied to an array so that position i selects both the map entry
                    // and colors[i]. getSeriesColors supplies three colours, so the map can hold
                    // at most three entries.
                    final String[] keys = new String[vals.keySet().size()];
                    vals.keySet().toArray(keys);
                    final int ds = vals.size();

                    final NumberAxis xAxis = (NumberAxis) chart.getXAxis();
                    // The x axis is pinned to percentiles 0 to 100 with panning off, so every
                    // series spans the same fixed scale.
                    xAxis.setDefaultRange(new NumberRange(0., 100.));
                    xAxis.setTitle(getString(R.string.Percentile));
                    xAxis.allowPanningOutOfDefaultRange(false);
                    xAxis.enableGesturePanning(false);
                    xAxis.getStyle().getTickStyle().setLineColor(gridColor);

                    for(int i = 0; i < ds; i++) {
                        final double[] curData = vals.get(keys[i]);
                        // Sorts the array ascending, in place, before it becomes the percentile
                        // adapter's input, which means the array inside the map itself is changed.
                        Arrays.sort(curData);
                        final DataAdapter<Double, Double> adp = getHelper().buildPercentileAdapter(curData);

                        final LineSeries series = new LineSeries();
                        final PointStyle pStyle = new PointStyle();
                        final LineSeriesStyle lStyle = (LineSeriesStyle) series.getStyle();
                        lStyle.setLineColor(colors[i]);
                        lStyle.setLineWidth(2f);
                        pStyle.setRadius(3f);
                        pStyle.setPointsShown(true);
                        pStyle.setColor(colors[i]);
                        pStyle.setInnerColor(colors[i]);
                        lStyle.setPointStyle(pStyle);

                        series.setDataAdapter(adp);
                        series.setTitle(keys[i]);
                        series.setShownInLegend(true);
                        series.setCrosshairEnabled(true);
                        chart.addSeries(series);
                    }

                    final NumberAxis axis = (NumberAxis) chart.getYAxis();
                    axis.setCurrentDisplayedRangePreservedOnUpdate(false);
                    axis.allowPanningOutOfMaxRange(false);
                    axis.enableGesturePanning(false);
                    axis.setRangePaddingHigh(15.0);
                    // Low padding is capped at the smallest value, so a minimum of 8 gets 8 and a
                    // minimum of 70 gets 15.
                    axis.setRangePaddingLow(Math.min(((NumberRange) axis.getDataRange()).getMinimum(), 15.0));
                    axis.setTitle(getString(R.string.mmHg));
                } else
                    if (getActivity() instanceof RefreshListener) {
                        ((RefreshListener) getActivity()).onRefresh();
                    }
            }
        }
    }


    @Override public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadTask = new PercentilesLoadTask();
    }


    @Override protected void loadData() {
        // Switches to a numeric x axis before loading, because onPostExecute casts getXAxis to
        // NumberAxis.
        useNumberXAxis();

        if (loadTask != null &&
            loadTask.getStatus() != AsyncTask.Status.FINISHED &&
            loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadTask.execute();
        }
    }

    @Override protected String getChartTitle() {
    	return getString(R.string.BPPercentiles);
    }

    @Override protected int[] getSeriesColors() {
            return new int[] {
                Color.argb(255, 194, 40,    3),
                Color.argb(255,   0, 204, 0  ),
                Color.argb(255, 255, 118,  18)};
    }

    @Override public void onNext() {

        // Cancels a task that is pending or running. A pending task cancelled this way still
        // reports PENDING, so a later loadData executes it, and doInBackground then returns null
        // at once through its isCancelled check.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    @Override public void onPrevious() {

        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }
}
