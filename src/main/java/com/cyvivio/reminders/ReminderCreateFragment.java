/*
 * Shows a form for one reminder and writes it to the reminders provider. It either inserts a new
 * row or updates the row whose id arrives in the fragment arguments. onViewCreated reads the
 * "reminder.id" argument into the reminderId field. When that id is present, it fills the time
 * picker, text, repeat box, count and unit from the stored row. The Add action reads the same
 * widgets back, builds the values for the current user, and inserts or updates depending on
 * reminderId. After a successful save it asks ReminderScheduler to set the alarm for the saved id,
 * then tells the host activity, which must implement NavigationListener, to return to the list.
 */
package com.cyvivio.reminders;

import android.app.Fragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cyvivio.bplog.AppPaths;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.R;
import com.cyvivio.providers.RemindersProvider;
import com.cyvivio.widgets.TextDrawable;
import com.cyvivio.widgets.Toaster;

public final class ReminderCreateFragment extends Fragment {
    /**
     * Provider id of the reminder being edited, kept as a string, and null while the form is for a
     * new reminder. It is set from the arguments when the view is created and from the insert
     * result after the first save. A second tap of Add on the same form therefore updates the row
     * it just created instead of inserting again.
     */
    private String reminderId = null;

    public ReminderCreateFragment() {}

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reminders_create, container, false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // A single action item, always shown in the action bar, whose icon is a glyph drawn from
        // the icon font rather than a bitmap.
        final MenuItem action = menu.add("Add");
        action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        final TextDrawable textDrawable = new TextDrawable(getActivity());
        textDrawable.setTypefaceFromAsset("fonts/icons.ttf");
        textDrawable.setText("\ue8a4");
        textDrawable.resetTextSize();
        // Alpha 160 of 255 leaves the white glyph partly transparent.
        textDrawable.setTextColor(Color.argb(160, 255, 255, 255));
        action.setIcon(textDrawable);

        action.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public final boolean onMenuItemClick(final MenuItem menuItem) {
                        final String text = ((EditText)getView().findViewById(R.id.reminder_text)).getText().toString();
                        final TimePicker tp = (TimePicker)getView().findViewById(R.id.time_picker);

                        final boolean isRecurring = ((CheckBox)getView().findViewById(R.id.reminder_repeat)).isChecked();

                        final String interval_type;
                        final long interval;

                        // Clearing focus makes the picker commit any value still being typed into
                        // it before the hour and minute are read below.
                        tp.clearFocus();

                        // A one-off reminder is stored with interval 0 and type NONE, and the
                        // count field is ignored even if filled in.
                        if (!isRecurring) {
                            interval = 0;
                            interval_type = AppPaths.Granularity.Level.NONE.name();
                        } else {
                            // Spinner position p stands for the Level with ordinal p + 1, the
                            // reverse of the ordinal - 1 used when the form is filled. For
                            // example, position 0 saves the Level of ordinal 1.
                            final int selectedFrequency = ((Spinner)getView().findViewById(R.id.reminder_interval_type)).getSelectedItemPosition() + 1;
                            final AppPaths.Granularity.Level[] availableIntervals = AppPaths.Granularity.Level.values();

                            // A mapped ordinal greater than the number of Levels throws instead of
                            // saving.
                            if (selectedFrequency > availableIntervals.length) {
                                throw new UnsupportedOperationException("Requested interval outside of range");
                            }

                            interval_type = availableIntervals[selectedFrequency].name();
                            // An empty or non-numeric count field is not saved, and the screen
                            // stays open.
                            try {
                                interval = Integer.valueOf(((EditText)getView().findViewById(R.id.reminder_interval_value)).getText().toString());
                            } catch (final NumberFormatException e) {
                                Toaster.makeText(getActivity(), R.string.DataNotSaved, Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        }

                        final int hour;
                        final int minute;

                        // getHour and getMinute exist from API 23. Older devices use the
                        // deprecated getters, which the method's @SuppressWarnings covers.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            hour   = tp.getHour();
                            minute = tp.getMinute();
                        } else {
                            hour   = tp.getCurrentHour();
                            minute = tp.getCurrentMinute();
                        }

                        final ContentValues values = new ContentValues();
                        // The owner is the current user, and the same id forms the first path
                        // segment of the provider URIs below.
                        values.put("user",           BPLApp.getCurrentUser().id);
                        values.put("hour",     hour);
                        values.put("minute",   minute);
                        // Only a new reminder starts enabled. An edit leaves the stored enabled
                        // flag as it was, so a reminder switched off stays off after editing.
                        if (reminderId == null) {
                            values.put("enabled", 1);
                        }
                        values.put("text",     text);
                        values.put("interval", interval);
                        values.put("interval_type", interval_type);

                        final boolean success;

                        // A new row is inserted under the user's path. The returned URI ends with
                        // the new id, so a result ending in /14 sets reminderId to "14". A null
                        // URI counts as failure.
                        if (reminderId == null) {
                            final Uri assocUri = RemindersProvider.CONTENT_URI.buildUpon()
                                    .appendPath(String.valueOf(BPLApp.getCurrentUser().id))
                                    .build();

                            final Uri resultUri = getActivity().getContentResolver().insert(assocUri, values);
                            success = resultUri != null;
                            if (success) {
                                reminderId = resultUri.getLastPathSegment();
                            }
                        } else {
                            final Uri assocUri = RemindersProvider.CONTENT_URI.buildUpon()
                                    .appendPath(String.valueOf(BPLApp.getCurrentUser().id))
                                    .appendPath(reminderId)
                                    .build();
                            // The update counts as a success only when at least one row changed.
                            success = getActivity().getContentResolver().update(assocUri, values, null, null) > 0;
                        }

                        new StringBuilder("Reminder data saved: ").append(String.valueOf(success));

                        if (success) {
                            // schedule is told not to write the enabled flag. It reads the saved
                            // row and sets an alarm only when that row is enabled, so editing a
                            // disabled reminder schedules nothing. Its PendingIntent matches any
                            // alarm already set for this id, so the old alarm is replaced.
                            ReminderScheduler.schedule(getActivity(), Integer.valueOf(reminderId), BPLApp.getCurrentUser().id, false);
                            ((NavigationListener)getActivity()).onNavigate(RemindersActivity.Screen.CREATE, RemindersActivity.Action.SAVE);
                        } else {
                            // On failure the form stays open with its input, so the user can try
                            // again.
                            Toaster.makeText(getActivity(), R.string.DataNotSaved, Toast.LENGTH_SHORT).show();
                        }

                        // Returning false leaves the click unconsumed, so the activity's
                        // onOptionsItemSelected still receives it; that method acts only on the
                        // settings item.
                        return false;
                    }
                }
        );
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set here as well, as a fragment restored with its activity does not keep it.
        setHasOptionsMenu(true);

        final TimePicker tp = (TimePicker)getView().findViewById(R.id.time_picker);

        // A format such as "HH:mm" ends in "mm" and gives a 24-hour picker. "h:mm a" ends in "a"
        // and gives a 12-hour picker.
        tp.setIs24HourView(BPLApp.getTimeFormat().endsWith("mm"));

        final Bundle args = getArguments();
        if (args != null) {
            // The key is written by RemindersActivity.requestEdit. Absent arguments or a missing
            // key leave the form set up for a new reminder.
            reminderId = args.getString("reminder.id", null);
        }

        if (reminderId != null) {
            final Uri reminderUri = RemindersProvider.CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(BPLApp.getCurrentUser().id))
                    .appendPath(reminderId)
                    .build();

            // Reads the single row for this user and id. If no row comes back, the form stays at
            // its defaults.
            final Cursor rc = getActivity().getContentResolver().query(
                    reminderUri,
                    RemindersProvider.ReminderColumns.reminderColumnNames,
                    null,
                    null,
                    null
            );

            if (rc != null) {
                if (rc.moveToFirst()) {
                    final TimePicker timePicker = (TimePicker)getView().findViewById(R.id.time_picker);
                    // Indexes follow the reminderColumnNames order: 2 is text, 3 hour, 4 minute, 5
                    // interval, 6 interval type.
                    final int hour   = rc.getInt(3);
                    final int minute = rc.getInt(4);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        timePicker.setHour(hour);
                        timePicker.setMinute(minute);
                    } else {
                        timePicker.setCurrentHour(hour);
                        timePicker.setCurrentMinute(minute);
                    }

                    final String interval_type = rc.getString(6);

                    ((TextView)getView().findViewById(R.id.reminder_text)).setText(rc.getString(2));
                    ((CheckBox)getView().findViewById(R.id.reminder_repeat)).setChecked(!interval_type.equals(AppPaths.Granularity.Level.NONE.name()));
                    if (!interval_type.equals(AppPaths.Granularity.Level.NONE.name())) {
                        // The count, and the unit at the spinner position that the save reads back
                        ((EditText)getView().findViewById(R.id.reminder_interval_value)).setText(rc.getString(5));
                        ((Spinner)getView().findViewById(R.id.reminder_interval_type)).setSelection(AppPaths.Granularity.Level.valueOf(interval_type).ordinal() - 1);
                    }
                }

                // The cursor is closed whether or not a row was found.
                rc.close();
            }
        }
    }
}
