/*
 * Shows two date pickers in one view, one at a time, and switches between them with two buttons.
 * Both pickers are built in code, start at today's date and, above API level 10, cannot go past
 * the moment the view was created. Date changes reach this object but are not stored, so the class
 * keeps no copy of the chosen dates.
 */
package com.cyvivio.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.cyvivio.bplog.R;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class DualDatePicker extends RelativeLayout implements View.OnClickListener, DatePicker.OnDateChangedListener
{

    private ViewSwitcher switcher;

    private DatePicker   datePicker1;
    private DatePicker   datePicker2;

    private final Calendar calendar = Calendar.getInstance();

    public DualDatePicker(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DualDatePicker(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.viewswitcher, this, true);

        switcher = (ViewSwitcher) findViewById(R.id.ViewSwitcherWidget);

        datePicker1 = new DatePicker(context);
        // Each picker gets its own id, so the platform can save and restore each one's state
        // separately.
        datePicker1.setId(R.id.date_picker_1);
        datePicker1.setCalendarViewShown(false);

        datePicker2 = new DatePicker(context);
        datePicker2.setId(R.id.date_picker_2);
        datePicker2.setCalendarViewShown(false);

        findViewById(R.id.ShowFirstView).setOnClickListener(this);

        findViewById(R.id.ShowSecondView).setOnClickListener(this);

        switcher.addView(datePicker1, 0);
        switcher.addView(datePicker2, 1);

        // Year, month and day read from here seed both pickers, so they open on the same date.
        calendar.setTimeInMillis(System.currentTimeMillis());

        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        datePicker1.init(year, month, day, this);
        datePicker2.init(year, month, day, this);

        // setMaxDate only exists from API level 11, hence the version check; the limit is the
        // creation instant, so dates after today cannot be picked.
        if (Build.VERSION.SDK_INT > 10)
        {
            final long millis = calendar.getTimeInMillis();
            datePicker1.setMaxDate(millis);
            datePicker2.setMaxDate(millis);
        }

    }

    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
            case R.id.ShowFirstView:
                // Disabling the pressed button and enabling the other leaves only the button for
                // the hidden picker usable.
                v.setEnabled(false);
                findViewById(R.id.ShowSecondView).setEnabled(true);
                switcher.showPrevious();
                break;

            case R.id.ShowSecondView:
                v.setEnabled(false);
                findViewById(R.id.ShowFirstView).setEnabled(true);
                switcher.showNext();
                break;

            default:
                break;
        }
    }

    @Override
    public void onDateChanged(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth)
    {
        /* Date changes are not tracked. */

    }
}
