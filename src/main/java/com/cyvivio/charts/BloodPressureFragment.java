/*
 * Draws systolic against diastolic readings on numeric axes and shades the background with nested
 * boxes for the blood pressure bands of the classification standard chosen in the app. onCreate
 * reads that standard and installs a load task. loadData switches to a numeric x axis, hides the
 * legend and trend lines, then starts the task. The task builds the series on a background thread.
 * On the main thread, applyData hands them to the parent class, then adds the band boxes, redraws
 * the chart and sets the axis titles and padding.
 */
package com.cyvivio.charts;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.cyvivio.bplog.R;
import com.cyvivio.charts.fragments.LineChartFragment;
import com.cyvivio.util.BloodPressureClassifier;
import com.cyvivio.util.BloodPressureClassifier.AhaRanges;
import com.cyvivio.util.BloodPressureClassifier.ClassificationStandard;
import com.cyvivio.util.BloodPressureClassifier.EscRanges;
import com.cyvivio.util.BloodPressureClassifier.Jnc7Ranges;
import com.rentavan.charts.Annotation;
import com.rentavan.charts.AnnotationsManager;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.SimpleDataAdapter;

import java.util.LinkedHashMap;

public final class BloodPressureFragment extends LineChartFragment {


	/**
	 * Set in onCreate and read by applyData to pick which band limits to shade; any value other
	 * than AHA, JNC7 or ESC makes applyData throw.
	 */
	ClassificationStandard classification;

	/**
	  * Called when the fragment is first created
	  *
	  * @param savedInstanceState A mapping from String values to various
	  *            Parcelable types, cf {@link Activity#onSaveInstanceState}
	  */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before the task can finish, because applyData switches on it.
		this.classification = BloodPressureClassifier.getClassificationStandard(getActivity());

		this.loadTask = new LoadValueSeriesTask() {

			@Override
			protected final Object doInBackground(final Object[] params) {
				// Runs on the background thread, and its result is the value onPostExecute
				// receives.
				return computeSeries();
			}

			@Override
			protected final void onPostExecute(final Object data) {
				// Runs on the main thread; the cast holds because doInBackground returns the map
				// from computeSeries, which may be null.
				applyData(((LinkedHashMap<String, SimpleDataAdapter<Double, Double>>)data));
			}

			@Override
			protected final LinkedHashMap<String, SimpleDataAdapter<Double, Double>> computeSeries() {
				// Skips the query and yields null when the fragment is leaving or the task was
				// cancelled.
				return !isDetached() && !isRemoving() && !isCancelled()
						? getHelper().buildSystolicDiastolicSeries(defaultZoom) : null;
			}

			@Override
			protected final void applyData(final LinkedHashMap<String, SimpleDataAdapter<Double,Double>> data) {
				// The series go in first, before the band boxes and axis settings below.
				super.applyData(data);

				// Annotation and axis work happens only while the fragment is still attached and
				// shown.
				if(!isDetached() && !isRemoving() && isVisible()) {
					final NumberAxis        yAxis = (NumberAxis)        getShinobiChart().getYAxis();
					final NumberAxis        xAxis = (NumberAxis)        getShinobiChart().getXAxis();
					final BloodPressureFragment f = BloodPressureFragment.this;
					final AnnotationsManager annotations = f.getShinobiChart().getAnnotationsManager();

					// Each case adds boxes anchored at the origin, from a 300 by 300 outer box
					// down to smaller limits, so the boxes nest. The x bounds come from index 0 of
					// each limit array (systolic), and the y bounds come from index 1 or 2
					// (diastolic). All boxes sit behind the data at alpha 64 so the readings stay
					// visible.
					switch(f.classification) {
					case AHA: {
						final Annotation aBox = annotations.addBoxAnnotation(new NumberRange(0.0, 300.0),  new NumberRange(0.0, 300.0), xAxis, yAxis);
						aBox.getStyle().setBackgroundColor(Color.argb(64, 194, 40, 3));
						aBox.setPosition(Annotation.Position.BEHIND_DATA);

						final Annotation h1 = annotations.addBoxAnnotation(new NumberRange(0.0, (double)AhaRanges.crisisLimit[0]),    new NumberRange(0.0, (double)AhaRanges.crisisLimit[1]), xAxis, yAxis);
						h1.setPosition(Annotation.Position.BEHIND_DATA);
						h1.getStyle().setBackgroundColor(Color.argb(64, 255, 118, 18));

						final Annotation h2 = annotations.addBoxAnnotation(new NumberRange(0.0, (double)AhaRanges.stage3Range[0]), new NumberRange(0.0, (double)AhaRanges.stage3Range[2]), xAxis, yAxis);
						h2.setPosition(Annotation.Position.BEHIND_DATA);
						h2.getStyle().setBackgroundColor(Color.argb(64, 255, 217, 40));

						final Annotation h3 = annotations.addBoxAnnotation(new NumberRange(0.0, (double)AhaRanges.stage2Range[0]), new NumberRange(0.0, (double)AhaRanges.stage2Range[2]), xAxis, yAxis);
						h3.getStyle().setBackgroundColor(Color.argb(64, 209, 232, 8));
						h3.setPosition(Annotation.Position.BEHIND_DATA);

						final Annotation h4 = annotations.addBoxAnnotation(new NumberRange(0.0, (double)AhaRanges.stage1Range[0]), new NumberRange(0.0, (double)AhaRanges.stage1Range[2]), xAxis, yAxis);
						h4.getStyle().setBackgroundColor(Color.argb(64, 0, 204, 0));
						h4.setPosition(Annotation.Position.BEHIND_DATA);

						final Annotation h5 = annotations.addBoxAnnotation(new NumberRange(0.0, (double)AhaRanges.elevatedFloor[0]), new NumberRange(0.0, (double)AhaRanges.elevatedFloor[1]), xAxis, yAxis);
						h5.getStyle().setBackgroundColor(Color.argb(64, 0, 190, 255));
						h5.setPosition(Annotation.Position.BEHIND_DATA);

						break;
					}
					case JNC7: {
						final Annotation aBox = annotations.addBoxAnnotation(new NumberRange(0.0, 300.0), new NumberRange(0.0, 300.0), xAxis, yAxis);
						aBox.getStyle().setBackgroundColor(Color.argb(64, 194, 40, 3));
						aBox.setPosition(Annotation.Position.BEHIND_DATA);

						final Annotation h1 = annotations.addBoxAnnotation(new NumberRange(0.0, (double)Jnc7Ranges.crisisLimit[0]),    new NumberRange(0.0, (double)Jnc7Ranges.crisisLimit[1]), xAxis, yAxis);
						h1.setPosition(Annotation.Position.BEHIND_DATA);
						h1.getStyle().setBackgroundColor(Color.argb(64, 255, 118, 18));

						final Annotation h2 = annotations.addBoxAnnotation(new NumberRange(0.0, (double)Jnc7Ranges.stage3Range[0]), new NumberRange(0.0, (double)Jnc7Ranges.stage3Range[2]), xAxis, yAxis);
						h2.getStyle().setBackgroundColor(Color.argb(64, 255, 217, 40));
						h2.setPosition(Annotation.Position.BEHIND_DATA);

						final Annotation h4 = annotations.addBoxAnnotation(new NumberRange(0.0, (double)Jnc7Ranges.stage1Range[0]), new NumberRange(0.0, (double)Jnc7Ranges.stage1Range[2]), xAxis, yAxis);
						h4.getStyle().setBackgroundColor(Color.argb(64, 0, 204, 0));
						h4.setPosition(Annotation.Position.BEHIND_DATA);

						final Annotation h5 = annotations.addBoxAnnotation(new NumberRange(0.0, (double)Jnc7Ranges.elevatedFloor[0]), new NumberRange(0.0, (double)Jnc7Ranges.elevatedFloor[1]), xAxis, yAxis);
						h5.getStyle().setBackgroundColor(Color.argb(64, 0, 190, 255));
						h5.setPosition(Annotation.Position.BEHIND_DATA);

						break;
					}
					case ESC: {
						final Annotation aBox = annotations.addBoxAnnotation(new NumberRange(0.0, 300.0), new NumberRange(0.0, 300.0), xAxis, yAxis);
						aBox.getStyle().setBackgroundColor(Color.argb(64, 194, 40, 3));
						aBox.setPosition(Annotation.Position.BEHIND_DATA);

						final Annotation h1 = annotations.addBoxAnnotation(new NumberRange(0.0, (double)EscRanges.crisisLimit[0]),    new NumberRange(0.0, (double)EscRanges.crisisLimit[1]), xAxis, yAxis);
						h1.getStyle().setBackgroundColor(Color.argb(64, 255, 118, 18));
						h1.setPosition(Annotation.Position.BEHIND_DATA);

						final Annotation h2 = annotations.addBoxAnnotation(new NumberRange(0.0, (double)EscRanges.stage3Range[0]), new NumberRange(0.0, (double)EscRanges.stage3Range[2]), xAxis, yAxis);
						h2.setPosition(Annotation.Position.BEHIND_DATA);
						h2.getStyle().setBackgroundColor(Color.argb(64, 255, 217, 40));

						final Annotation h3 = annotations.addBoxAnnotation(new NumberRange(0.0, (double)EscRanges.stage2Range[0]), new NumberRange(0.0, (double)EscRanges.stage2Range[2]), xAxis, yAxis);
						h3.getStyle().setBackgroundColor(Color.argb(64, 209, 232, 8));
						h3.setPosition(Annotation.Position.BEHIND_DATA);

						final Annotation h4 = annotations.addBoxAnnotation(new NumberRange(0.0, (double)EscRanges.stage1Range[0]), new NumberRange(0.0, (double)EscRanges.stage1Range[2]), xAxis, yAxis);
						h4.getStyle().setBackgroundColor(Color.argb(64, 0, 204, 0));
						h4.setPosition(Annotation.Position.BEHIND_DATA);

						// ESC adds one more box, for highNormalRange, between the stage1Range and
						// elevatedFloor boxes.
						final Annotation h5 = annotations.addBoxAnnotation(new NumberRange(0.0, (double)EscRanges.highNormalRange[0]), new NumberRange(0.0, (double)EscRanges.highNormalRange[2]), xAxis, yAxis);
						h5.getStyle().setBackgroundColor(Color.argb(64, 61, 255, 96));
						h5.setPosition(Annotation.Position.BEHIND_DATA);

						final Annotation h6 = annotations.addBoxAnnotation(new NumberRange(0.0, (double)EscRanges.elevatedFloor[0]), new NumberRange(0.0, (double)EscRanges.elevatedFloor[1]), xAxis, yAxis);
						h6.getStyle().setBackgroundColor(Color.argb(64, 0, 190, 255));
						h6.setPosition(Annotation.Position.BEHIND_DATA);

						break;
					}
					default:
						// Any other standard is rejected rather than drawn without bands.
						throw new IllegalStateException("Unsupported classification standard");
					}

					// Redraws so that the newly added boxes are shown.
					f.getShinobiChart().redrawChart();

					xAxis.setTitle(getString(R.string.Systolic) + " " + getString(R.string.mmHg));
					xAxis.setRangePaddingHigh(15.0);
					// Low padding is capped at the data minimum so the padded axis does not start
					// below zero: a minimum systolic of 10 gives padding 10 (axis from 0), and one
					// of 110 gives 15 (axis from 95).
					xAxis.setRangePaddingLow(Math.min(((NumberRange) xAxis.getDataRange()).getMinimum().doubleValue(), 15.0));

					yAxis.setTitle(getString(R.string.Diastolic) + " " + getString(R.string.mmHg));
					yAxis.setRangePaddingHigh(15.0);
					// Same cap for diastolic: a minimum of 70 gives padding 15, so the axis runs
					// from 55.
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
		// The x values are systolic readings rather than dates, so the numeric axis is set before
		// loading.
		useNumberXAxis();
		getShinobiChart().getLegend().setVisibility(View.INVISIBLE);
		// Trend lines are switched off for this chart before any data arrives.
		super.showTrendLines = false;

		// Starts the task only while it is still PENDING; an AsyncTask runs once, and a second
		// execute would throw.
		if(loadTask != null && (loadTask.getStatus() != AsyncTask.Status.FINISHED && loadTask.getStatus() != AsyncTask.Status.RUNNING)) {
			loadTask.execute();
		}
	}


	@Override
	protected final String getChartTitle() {
		return getString(R.string.Systolic) + " <-> " + getString(R.string.Diastolic);
	}


	@Override
	protected final int[] getTrendColors() {
		// Single grey at alpha 64.
		return new int[]{ Color.argb(64, 128, 128, 128) };
	}


	@Override
	protected final int[] getSeriesColors() {
		// Same RGB as the outer band box, but at full alpha so the points stand out against the
		// shading.
		return new int[]{Color.argb(255, 194, 40, 3)};
	}

}
