// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// a Fragment whose view is one chart.
package com.rentavan.charts;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ChartFragment extends Fragment {
    private ChartView chart;

    public ChartFragment() {
    }

    /** The chart, made on first use with the fragment's activity. */
    public ShinobiChart getShinobiChart() {
        if (chart == null) {
            chart = new ChartView(getActivity());
        }
        return chart;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ChartView view = (ChartView) getShinobiChart();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }
}
