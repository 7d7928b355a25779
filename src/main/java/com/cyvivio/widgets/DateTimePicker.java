/*
 * Combines a date picker and a time picker in one view, shown one at a time through a view
 * switcher, and keeps their combined choice in the public calendar. The constructor inflates the
 * switcher layout into this view, builds both picker pages and registers this object as listener
 * for both pickers and both switch buttons. Each picker callback rewrites only its own fields of
 * the calendar and copies the other fields back unchanged, so the calendar holds the latest date
 * and time together.
 */
package com.cyvivio.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.cyvivio.bplog.R;

import java.util.Calendar;

public class DateTimePicker extends RelativeLayout implements View.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener
{
	private ViewSwitcher switcher;

	public DatePicker datePicker;
	public TimePicker timePicker;

	/**
	 * Starts at the moment of construction; the callbacks set year, month, day, hour and minute,
	 * while seconds and milliseconds keep their starting values.
	 */
	public Calendar calendar;

	public DateTimePicker(Context context)
	{
		this(context, null);
	}

	public DateTimePicker(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public DateTimePicker(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.viewswitcher, this, true);

		calendar = Calendar.getInstance();

		/* Find the ViewSwitcher */
		switcher = (ViewSwitcher) findViewById(R.id.ViewSwitcherWidget);

		final LinearLayout dateView = (LinearLayout) inflater.inflate(R.layout.datepicker, null, false);
		final LinearLayout timeView = (LinearLayout) inflater.inflate(R.layout.timepicker, null, false);

		datePicker = (DatePicker) dateView.findViewById(R.id.DatePicker);
		// Calendar months are zero-based like the picker's, so the fields pass straight through;
		// registering this object here is what routes date changes to onDateChanged.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);

		// Only below API level 24 is the calendar view hidden, leaving the picker's other
		// controls.
		if (Build.VERSION.SDK_INT < 24)
		{
			datePicker.setCalendarViewShown(false);
		}

		timePicker = (TimePicker) timeView.findViewById(R.id.TimePicker);
		timePicker.setOnTimeChangedListener(this);

		timeView.setClickable(false);
		dateView.setClickable(false);

		Button button = (Button) findViewById(R.id.ShowFirstView);
		button.setText(R.string.SetDate);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.ShowSecondView);
		button.setText(R.string.SetTime);
		button.setOnClickListener(this);

		// The date page is child 0 and the time page child 1, which the buttons rely on:
		// showPrevious reveals the date page and showNext the time page.
		switcher.addView(dateView, 0);
		switcher.addView(timeView, 1);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		calendar.set(year, monthOfYear, dayOfMonth, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
	{
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.ShowFirstView:
				timePicker.clearFocus();
				// The pressed button is disabled and the other enabled, so only the button for the
				// hidden page can be used.
				v.setEnabled(false);
				findViewById(R.id.ShowSecondView).setEnabled(true);
				switcher.showPrevious();
				break;

			case R.id.ShowSecondView:
				datePicker.clearFocus();
				v.setEnabled(false);
				findViewById(R.id.ShowFirstView).setEnabled(true);
				switcher.showNext();
				break;

			default:
				break;
		}
	}
}
