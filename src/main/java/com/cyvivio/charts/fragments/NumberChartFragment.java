/*
 * Sets a numeric x-axis styled by styleAxis, then adds a numeric y-axis through addNumberYAxis.
 */
package com.cyvivio.charts.fragments;

import com.rentavan.charts.NumberAxis;

public abstract class NumberChartFragment extends BaseChartFragment {

	public final void useNumberXAxis() {
		NumberAxis xAxis = new NumberAxis();
		styleAxis(xAxis);
		getShinobiChart().setXAxis(xAxis);
		addNumberYAxis();
	}

}
