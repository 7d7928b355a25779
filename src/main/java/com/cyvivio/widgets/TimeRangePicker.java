/*
 * Presents a start time and an end time in one view as two pages of a view switcher, with a button
 * for each. Both pages are inflated from the same time picker layout, so both pickers carry the
 * same id and are told apart by their tags. This object listens to both pickers and both buttons,
 * but time changes are not stored anywhere in the class.
 */
package com.cyvivio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.cyvivio.bplog.R;

public class TimeRangePicker extends RelativeLayout implements View.OnClickListener, TimePicker.OnTimeChangedListener
{

	private ViewSwitcher switcher;

	private TimePicker startPicker;
	private TimePicker endPicker;

	public TimeRangePicker(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public TimeRangePicker(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.timerangepicker, this, true);

		final LinearLayout startTimeView = (LinearLayout) inflater.inflate(R.layout.timepicker, null);
		final LinearLayout endTimeView = (LinearLayout) inflater.inflate(R.layout.timepicker, null);

		switcher = (ViewSwitcher) findViewById(R.id.TimeRangePickerVS);

		startPicker = (TimePicker) startTimeView.findViewById(R.id.TimePicker);
		// The tag is what onTimeChanged checks, since the id cannot separate the two pickers.
		startPicker.setTag("start");

		endPicker = (TimePicker) endTimeView.findViewById(R.id.TimePicker);
		endPicker.setTag("end");

		startPicker.setOnTimeChangedListener(this);
		endPicker.setOnTimeChangedListener(this);

		startTimeView.setClickable(false);
		endTimeView.setClickable(false);

		findViewById(R.id.SwitchToStartTime).setOnClickListener(this);
		findViewById(R.id.SwitchToEndTime).setOnClickListener(this);

		switcher.addView(startTimeView, 0);
		switcher.addView(endTimeView, 1);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
	{
		if (view.getTag() == "start")
		{
		}
		else if (view.getTag() == "end")
		{
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{

			case R.id.SwitchToStartTime:
				// With only two children the switcher wraps, so showNext and showPrevious both
				// flip to the other page; the pressed button is disabled and the other enabled.
				v.setEnabled(false);
				findViewById(R.id.SwitchToEndTime).setEnabled(true);
				switcher.showNext();
				break;

			case R.id.SwitchToEndTime:
				v.setEnabled(false);
				findViewById(R.id.SwitchToStartTime).setEnabled(true);
				switcher.showPrevious();
				break;

			default:
				break;
		}
	}
}
