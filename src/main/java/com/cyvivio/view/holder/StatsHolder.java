package com.cyvivio.view.holder;

import android.view.View;
import android.widget.TextView;

import com.cyvivio.bplog.R;

/**
 * Holds the views of one statistics row. The label, low, high and average fields of the four
 * measures are public and set by whoever binds the row. The config, period title and four trend
 * views are private and found lazily.
 */
public final class StatsHolder {
	private TextView viewConfig, periodTitle;
	private TextView systolicTrend, diastolicTrend, pulseTrend, weightTrend;
	
	public TextView weightHigh, weightAverage, weightLabel, weightLow;
	public TextView systolicLabel, systolicHigh, systolicAverage, systolicLow;
	public TextView diastolicLabel, diastolicHigh, diastolicLow, diastolicAverage, pulseLabel, pulseHigh, pulseAverage, pulseLow;
	
	public final View itemView;
	
	public StatsHolder(View itemView) {
		this.itemView = itemView;
	}
	
	/**
	 * Get the view config text view
	 * @return The view config text view
	 */
	public final TextView getViewConfig() {
		// Each getter keeps the first non-null lookup, so a recycled row skips the view tree
		// search on later binds.
		if (viewConfig == null) {
			viewConfig = (TextView) itemView.findViewById(R.id.ViewConfig);
		}
		
		return viewConfig;
	}
	
	/**
	 * Get the period title text view
	 * @return The period title text view
	 */
	public final TextView getPeriodTitle() {
		if (periodTitle == null) {
			periodTitle = (TextView) itemView.findViewById(R.id.PeriodTitle);
		}
		
		return periodTitle;
	}
	
	/**
	 * Get the systolic trend indicator
	 * @return The systolic trend indicator
	 */
	public final TextView getSystolicTrend() {
		if (systolicTrend == null) {
			systolicTrend = (TextView) itemView.findViewById(R.id.sTrendValue);
		}
		
		return systolicTrend;
	}
	
	/**
	 * Get the diastolic trend indicator
	 * @return The diastolic trend indicator
	 */
	public final TextView getDiastolicTrend() {
		if (diastolicTrend == null) {
			diastolicTrend = (TextView) itemView.findViewById(R.id.dTrendValue);
		}
		
		return diastolicTrend;
	}
	
	/**
	 * Get the pulse trend indicator
	 * @return The pulse trend indicator
	 */
	public final TextView getPulseTrend() {
		if (pulseTrend == null) {
			pulseTrend = (TextView) itemView.findViewById(R.id.pTrendValue);
		}
		
		return pulseTrend;
	}
	
	/**
	 * Get the weight trend indicator
	 * @return The weight trend indicator
	 */
	public final TextView getWeightTrend() {
		if (weightTrend == null) {
			weightTrend = (TextView) itemView.findViewById(R.id.wTrendValue);
		}
		
		return weightTrend;
	}
}
