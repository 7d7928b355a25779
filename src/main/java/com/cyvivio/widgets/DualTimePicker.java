/*
 * Holds two time pickers in one view, shown one at a time, and mirrors each picker's hour and
 * minute into its own calendar. Callers read a field of either calendar with get and move either
 * picker with setTime, choosing by index, where 0 means the first picker and any other value the
 * second. Both calendars start at the moment of construction, so their date fields and seconds
 * stay at that moment; only hour and minute follow the pickers.
 */
package com.cyvivio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.cyvivio.bplog.R;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class DualTimePicker extends RelativeLayout implements View.OnClickListener, TimePicker.OnTimeChangedListener {

    private ViewSwitcher switcher;

    public TimePicker    timePicker1;
    public TimePicker    timePicker2;

    private Calendar calendar1;
    private Calendar calendar2;

    public DualTimePicker(final Context context) {
        this(context, null);
    }

    public DualTimePicker(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DualTimePicker(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.viewswitcher, this, true);

        calendar1 = Calendar.getInstance();
        calendar2 = Calendar.getInstance();

        switcher = (ViewSwitcher) findViewById(R.id.ViewSwitcherWidget);

        timePicker1 = new TimePicker(context);
        // Distinct ids let onTimeChanged tell which picker fired, since both share this listener.
        timePicker1.setId(R.id.time_picker_1);
        timePicker1.setOnTimeChangedListener(this);

        timePicker2 = new TimePicker(context);
        timePicker2.setId(R.id.time_picker_2);
        timePicker2.setOnTimeChangedListener(this);

        findViewById(R.id.ShowFirstView).setOnClickListener(this);

        findViewById(R.id.ShowSecondView).setOnClickListener(this);

        switcher.addView(timePicker1, 0);
        switcher.addView(timePicker2, 1);
    }

    @Override
    public void onTimeChanged(final TimePicker view, final int hourOfDay, final int minute) {
        // A view matching neither id changes nothing.
        if (view.getId() == timePicker1.getId()) {
            calendar1.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar1.set(Calendar.MINUTE, minute);
        } else if (view.getId() == timePicker2.getId()) {
            calendar2.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar2.set(Calendar.MINUTE, minute);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.ShowFirstView:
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

    /**
     * what is any Calendar field constant; for example, after the second picker is set to 14:30,
     * get(1, Calendar.HOUR_OF_DAY) returns 14 while get(0, ...) still returns the first picker's
     * hour.
     */
    public final int get(final int view, final int what) {
        return view == 0 ? calendar1.get(what) : calendar2.get(what);
    }

    /**
     * Only moves the picker; the matching calendar is written only in onTimeChanged, never here.
     */
    public final void setTime(final int view, final int hour, final int minute) {
        if (view == 0) {
            timePicker1.setCurrentHour(hour);
            timePicker1.setCurrentMinute(minute);
        } else {
            timePicker2.setCurrentHour(hour);
            timePicker2.setCurrentMinute(minute);
        }
    }
}
