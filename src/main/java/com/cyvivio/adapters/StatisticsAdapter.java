/*
 * Shows one statistics card per cursor row, one for the overall period and one for each of four
 * day periods, and opens a settings dialog from each card. newView inflates the card and stores a
 * StatsHolder as its tag. bindView reads fixed cursor column positions into that holder and caches
 * each TextView the first time it looks one up. The card's config view carries the row position as
 * its tag and sends clicks to onClick. onClick maps that position to a preference key, then either
 * edits a period's start and end times in a dual time picker or shows a message dialog.
 */
package com.cyvivio.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cyvivio.view.holder.StatsHolder;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.BloodPressureLog;
import com.cyvivio.bplog.R;
import com.cyvivio.util.DialogHelper;
import com.cyvivio.widgets.DualTimePicker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

public final class StatisticsAdapter extends SimpleCursorAdapter implements View.OnClickListener
{
    private final LayoutInflater inflater;
    private final Resources resources;
    /**
     * Indexed directly by the period value from cursor column 1: 0 is overall, then morning,
     * afternoon, evening and night.
     */
    private final String[] periodLabels;
    /**
     * Trend glyphs chosen by the sign of a trend value: index 0 for negative, 1 for positive and 2
     * for zero.
     */
    private final String[] trendIcons;
    private final Context mContext;
    /**
     * Captured once when the class loads, so every String.format here keeps using that locale even
     * if the default changes later.
     */
    private static final Locale locale;
    static
    {
        locale = Locale.getDefault();
    }
    
    public StatisticsAdapter(final Context context)
    {
        // No columns are mapped automatically (empty from, null to) and no cursor is given yet.
        // Every view is filled by bindView.
        super(context, R.layout.listview, null, new String[0], null, 0);
        
        trendIcons = new String[]{"\ue82d", "\ue82a", "\ue825"};
        mContext = context;
        resources = mContext.getResources();
        inflater = LayoutInflater.from(mContext);
        
        final String periodOverall = resources.getString(R.string.Overall);
        final String periodMorning = resources.getString(R.string.Morning);
        final String periodAfternoon = resources.getString(R.string.Afternoon);
        final String periodEvening = resources.getString(R.string.Evening);
        final String periodNight = resources.getString(R.string.Night);
        // The order must match the period numbers used in bindView, because those numbers index
        // this array directly.
        periodLabels = new String[]{periodOverall, periodMorning, periodAfternoon, periodEvening, periodNight};
    }
    
    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent)
    {
        final View statsView = inflater.inflate(R.layout.statistics, parent, false);
        final StatsHolder statsHolder = new StatsHolder(statsView);
        // onClick turns this position tag into a preference key. The adapter itself is the single
        // click listener for every card.
        statsHolder.getViewConfig().setTag(cursor.getPosition());
        statsHolder.getViewConfig().setOnClickListener(this);
        statsView.setTag(statsHolder);
        return statsView;
    }
    
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
        final StatsHolder statsHolder = (StatsHolder)view.getTag();
        // A recycled row gets this row's position, which onClick reads.
        statsHolder.getViewConfig().setTag(cursor.getPosition());
        // The period comes from column 1 and should be 0 to 4; non-zero values index periodLabels.
        // Other columns used below: 4 to 7 are counts, 8 to 19 are low, high and average for
        // systolic, diastolic, pulse and weight, and 20 to 23 are their trends.
        final int period = cursor.getInt(1);
        // A period outside 0 to 4 sets no background, so a recycled card keeps the one it already
        // had.
        switch (period) {
            case 0: {
                statsHolder.itemView.setBackgroundResource(R.color.android_gray_1);
                break;
            }
            case 1: {
                statsHolder.itemView.setBackgroundResource(R.color.android_blue_1);
                break;
            }
            case 2: {
                statsHolder.itemView.setBackgroundResource(R.color.android_yellow_1);
                break;
            }
            case 3: {
                statsHolder.itemView.setBackgroundResource(R.color.android_yellow_2);
                break;
            }
            case 4: {
                statsHolder.itemView.setBackgroundResource(R.color.android_blue_2);
                break;
            }
        }
        if (period != 0) {
            statsHolder.getPeriodTitle().setText(this.periodLabels[period]);
        }
        else {
            // The overall title adds the configured day count, which defaults to 30, giving
            // "Overall: " followed by the Days plural formatted with 30. A stored 0 shows the
            // plain label.
            final int statisticsDuration = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("statDays", 30);
            if (statisticsDuration != 0) {
                // The plural string is chosen by quantity and then formatted with the same number,
                // so it needs one placeholder for that number.
                statsHolder.getPeriodTitle().setText(String.format(locale, "%s: %s", this.resources.getString(R.string.Overall), String.format(locale, this.resources.getQuantityString(R.plurals.Days, statisticsDuration), new Object[]{statisticsDuration})));
            }
            else {
                statsHolder.getPeriodTitle().setText(this.resources.getString(R.string.Overall));
            }
        }
        // Each TextView field on the holder starts as null, is looked up once, and is then reused
        // on every later bind of the recycled card.
        if (statsHolder.systolicLabel == null) {
            statsHolder.systolicLabel = (TextView)statsHolder.itemView.findViewById(R.id.sLabel);
        }
        // The count is zero-padded to four digits, so 7 becomes "[0007]" followed by the label.
        statsHolder.systolicLabel.setText(String.format(locale, "[%04d] %s", cursor.getInt(4), this.resources.getString(R.string.Systolic)));
        if (statsHolder.systolicAverage == null) {
            statsHolder.systolicAverage = (TextView)statsHolder.itemView.findViewById(R.id.sAverageValue);
        }
        statsHolder.systolicAverage.setText(String.format(locale, "%d", cursor.getInt(10)));
        if (statsHolder.systolicHigh == null) {
            statsHolder.systolicHigh = (TextView)statsHolder.itemView.findViewById(R.id.sHighValue);
        }
        statsHolder.systolicHigh.setText(String.format(locale, "%d", cursor.getInt(9)));
        if (statsHolder.systolicLow == null) {
            statsHolder.systolicLow = (TextView)statsHolder.itemView.findViewById(R.id.sLowValue);
        }
        statsHolder.systolicLow.setText(String.format(locale, "%d", cursor.getInt(8)));
        // Only the sign of the trend matters. NaN fails both comparisons and gets the zero glyph.
        final double systolicTrend = cursor.getDouble(20);
        if (systolicTrend < 0.0) {
            statsHolder.getSystolicTrend().setText(this.trendIcons[0]);
        }
        else if (systolicTrend > 0.0) {
            statsHolder.getSystolicTrend().setText(this.trendIcons[1]);
        }
        else {
            statsHolder.getSystolicTrend().setText(this.trendIcons[2]);
        }
        if (statsHolder.diastolicLabel == null) {
            statsHolder.diastolicLabel = (TextView)statsHolder.itemView.findViewById(R.id.dLabel);
        }
        // Diastolic mirrors the systolic layout: count in column 5, low 11, high 12, average 13
        // and trend 21.
        statsHolder.diastolicLabel.setText(String.format(locale, "[%04d] %s", cursor.getInt(5), this.resources.getString(R.string.Diastolic)));
        if (statsHolder.diastolicAverage == null) {
            statsHolder.diastolicAverage = (TextView)statsHolder.itemView.findViewById(R.id.dAverageValue);
        }
        statsHolder.diastolicAverage.setText(String.format(locale, "%d", cursor.getInt(13)));
        if (statsHolder.diastolicHigh == null) {
            statsHolder.diastolicHigh = (TextView)statsHolder.itemView.findViewById(R.id.dHighValue);
        }
        statsHolder.diastolicHigh.setText(String.format(locale, "%d", cursor.getInt(12)));
        if (statsHolder.diastolicLow == null) {
            statsHolder.diastolicLow = (TextView)statsHolder.itemView.findViewById(R.id.dLowValue);
        }
        statsHolder.diastolicLow.setText(String.format(locale, "%d", cursor.getInt(11)));
        final double diastolicTrend = cursor.getDouble(21);
        if (diastolicTrend < 0.0) {
            statsHolder.getDiastolicTrend().setText(this.trendIcons[0]);
        }
        else if (diastolicTrend > 0.0) {
            statsHolder.getDiastolicTrend().setText(this.trendIcons[1]);
        }
        else {
            statsHolder.getDiastolicTrend().setText(this.trendIcons[2]);
        }
        if (statsHolder.pulseLabel == null) {
            statsHolder.pulseLabel = (TextView)statsHolder.itemView.findViewById(R.id.pLabel);
        }
        // Pulse follows the same pattern: count 6, low 14, high 15, average 16 and trend 22.
        statsHolder.pulseLabel.setText(String.format(locale, "[%04d] %s", cursor.getInt(6), this.resources.getString(R.string.Pulse)));
        if (statsHolder.pulseAverage == null) {
            statsHolder.pulseAverage = (TextView)statsHolder.itemView.findViewById(R.id.pAverageValue);
        }
        statsHolder.pulseAverage.setText(String.format(locale, "%d", cursor.getInt(16)));
        if (statsHolder.pulseHigh == null) {
            statsHolder.pulseHigh = (TextView)statsHolder.itemView.findViewById(R.id.pHighValue);
        }
        statsHolder.pulseHigh.setText(String.format(locale, "%d", cursor.getInt(15)));
        if (statsHolder.pulseLow == null) {
            statsHolder.pulseLow = (TextView)statsHolder.itemView.findViewById(R.id.pLowValue);
        }
        statsHolder.pulseLow.setText(String.format(locale, "%d", cursor.getInt(14)));
        final double pulseTrend = cursor.getDouble(22);
        if (pulseTrend < 0.0) {
            statsHolder.getPulseTrend().setText(this.trendIcons[0]);
        }
        else if (pulseTrend > 0.0) {
            statsHolder.getPulseTrend().setText(this.trendIcons[1]);
        }
        else {
            statsHolder.getPulseTrend().setText(this.trendIcons[2]);
        }
        if (statsHolder.weightLabel == null) {
            statsHolder.weightLabel = (TextView)statsHolder.itemView.findViewById(R.id.wLabel);
        }
        // The weight label adds the unit string from BPLApp after the count from column 7.
        statsHolder.weightLabel.setText(String.format(locale, "[%04d] %s, %s", cursor.getInt(7), this.resources.getString(R.string.Weight), BPLApp.getWeightUnit()));
        final double weightFactor = BPLApp.getWeightFactor();
        // Weight values are multiplied by the app's weight factor and rounded to one decimal, half
        // to even. With a factor of 1, a stored 80.25 is an exact binary tie and becomes 80.2,
        // because 2 is even.
        final BigDecimal weightAverage = new BigDecimal(cursor.getDouble(19) * weightFactor).setScale(1, RoundingMode.HALF_EVEN);
        if (statsHolder.weightAverage == null) {
            statsHolder.weightAverage = (TextView)statsHolder.itemView.findViewById(R.id.wAverageValue);
        }
        // %.1f prints the already rounded BigDecimal using the locale's decimal separator.
        statsHolder.weightAverage.setText(String.format(locale, "%.1f", weightAverage));
        final BigDecimal weightMax = new BigDecimal(cursor.getDouble(18) * weightFactor).setScale(1, RoundingMode.HALF_EVEN);
        if (statsHolder.weightHigh == null) {
            statsHolder.weightHigh = (TextView)statsHolder.itemView.findViewById(R.id.wHighValue);
        }
        statsHolder.weightHigh.setText(String.format(locale, "%.1f", weightMax));
        final BigDecimal weightMin = new BigDecimal(cursor.getDouble(17) * weightFactor).setScale(1, RoundingMode.HALF_EVEN);
        if (statsHolder.weightLow == null) {
            statsHolder.weightLow = (TextView)statsHolder.itemView.findViewById(R.id.wLowValue);
        }
        statsHolder.weightLow.setText(String.format(locale, "%.1f", weightMin));
        // The weight trend comes from column 23 and, like the other three, is judged by its sign
        // alone.
        final double weightTrend = cursor.getDouble(23);
        if (weightTrend < 0.0) {
            statsHolder.getWeightTrend().setText(this.trendIcons[0]);
        }
        else if (weightTrend > 0.0) {
            statsHolder.getWeightTrend().setText(this.trendIcons[1]);
        }
        else {
            statsHolder.getWeightTrend().setText(this.trendIcons[2]);
        }
    }
    
    /**
     * Only clicks on the config view are handled. Its tag holds the row position set in newView or
     * bindView.
     */
    public void onClick(final View view) {
        if (view.getId() == R.id.ViewConfig) {
            final Integer position = (Integer)view.getTag();
            final String key;
            // Positions 0 to 4 map to the day-count key and then the four period keys, so the card
            // order must follow the period order. Any other position throws.
            switch (position) {
                case 0: {
                    key = "statDays";
                    break;
                }
                case 1: {
                    key = "statMorning";
                    break;
                }
                case 2: {
                    key = "statAfternoon";
                    break;
                }
                case 3: {
                    key = "statEvening";
                    break;
                }
                case 4: {
                    key = "statNight";
                    break;
                }
                default: {
                    throw new UnsupportedOperationException("Unknown stats config requested");
                }
            }
            // When isRegistered returns false, the dialog built for id 12 is shown instead of any
            // settings dialog.
            if (BloodPressureLog.isRegistered()) {
                if (!key.equals("statDays")) {
                    AlertDialog.Builder builder = null;
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // period bounds are stored as "startMinutes|endMinutes"
                    String value = null;
                    switch (key) {
                        case "statAfternoon": {
                            // Defaults are minutes since midnight, so "720|1080" means 12:00 to
                            // 18:00. Evening's default ends at 0, which is midnight.
                            value = preferences.getString(key, "720|1080");
                            builder = new DialogHelper(mContext).buildDialog(5, resources.getString(R.string.Afternoon));
                            break;
                        }
                        case "statEvening": {
                            value = preferences.getString(key, "1080|0");
                            builder = new DialogHelper(mContext).buildDialog(5, resources.getString(R.string.Evening));
                            break;
                        }
                        case "statNight": {
                            value = preferences.getString(key, "0|360");
                            builder = new DialogHelper(mContext).buildDialog(5, resources.getString(R.string.Night));
                            break;
                        }
                        case "statMorning": {
                            value = preferences.getString(key, "360|720");
                            builder = new DialogHelper(mContext).buildDialog(5, resources.getString(R.string.Morning));
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    final DualTimePicker picker = new DualTimePicker(mContext);
                    // The limit of 2 puts any text after the first separator into the second part.
                    // A stored value without "|" gives one element, so values[1] throws.
                    // Non-numeric parts make parseInt throw.
                    final String[] values = value.split(Pattern.quote("|"), 2);
                    // The app's time pattern decides the picker mode. A pattern ending in "mm",
                    // such as "HH:mm", gives 24-hour pickers, and anything else gives 12-hour
                    // pickers.
                    final boolean is24HourFormat = BPLApp.getTimeFormat().endsWith("mm");
                    picker.timePicker1.setIs24HourView(is24HourFormat);
                    picker.timePicker2.setIs24HourView(is24HourFormat);
                    // Each stored minute count is split into hour and minute, so 1080 becomes 18
                    // and 0. Picker index 0 is the start time and index 1 the end time.
                    picker.setTime(0, Integer.parseInt(values[0]) / 60, Integer.parseInt(values[0]) % 60);
                    picker.setTime(1, Integer.parseInt(values[1]) / 60, Integer.parseInt(values[1]) % 60);
                    builder.setView(picker);
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dlg, final int what) {
                            // Clearing focus lets a picker field commit a value that is still
                            // being typed before it is read.
                            picker.clearFocus();
                            // The value is stored back as hour*60+minute, e.g. 18:30 becomes
                            // "1110".
                            preferences.edit().putString(key, String.valueOf(picker.get(0, Calendar.HOUR_OF_DAY) * 60 + picker.get(0, Calendar.MINUTE)) + "|" + String.valueOf(picker.get(1, Calendar.HOUR_OF_DAY) * 60 + picker.get(1, Calendar.MINUTE))).apply();
                        }
                    };

                    // The new start and end are written when this button is pressed. apply updates
                    // the in-memory preferences at once and writes to disk in the background.
                    builder.setPositiveButton(android.R.string.ok, listener);
                    builder.show();
                }
                else {
                    // The day-count card opens no picker here. It shows a message dialog built
                    // with the statistics-days label instead.
                    final String daysString = resources.getString(R.string.StatisticsDays);
                    new DialogHelper(mContext).buildDialog(DialogHelper.MSG_PREF_STATS_IGNORE, daysString).show();
                }
            }
            else {
                new DialogHelper(mContext).buildDialog(12, null).show();
            }
        }
    }
}
