/*
 * Lets the user pick a low and a high value with two number pickers in one dialog and stores the
 * pair as one string, "low|high". The constructor reads the range, the defaults and the button
 * repeat delay from XML. onSetInitialValue loads or writes the saved pair, onCreateDialogView
 * builds and configures the pickers, onBindDialogView loads the current pair into them, and
 * onDialogClosed saves them on OK. The class also listens to both pickers so that, while the
 * dialog is open, the first never ends up above the second.
 */
package com.cyvivio.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvivio.bplog.R;
import com.cyvivio.widgets.NumberPicker;

public class NumberPickerPreference extends DialogPreference implements NumberPicker.OnValueChangeListener {

    /**
     * Both pickers share this range, which is 0 to 100 when XML doesn't set it.
     */
    private int minValue;

    private int maxValue;

    /**
     * Passed to each picker's repeatDelay; 300 unless XML sets it.
     */
    private int timeDelay;

    /**
     * The fallback pair, 25 and 75 unless XML sets it, used when nothing valid is saved.
     */
    private int defaultLow;

    private int defaultHigh;

    /**
     * The pair shown when the dialog opens; it starts at the defaults.
     */
    private int currentLow;

    private int currentHigh;

    private String title;

    private String message;

    private Context mContext;

    /**
     * Set in onCreateDialogView and used when binding, closing and handling value changes, so
     * those steps rely on the dialog view having been created first.
     */
    private NumberPicker firstPicker;

    private NumberPicker secondPicker;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // The range, default and delay attributes are read from this app namespace; the title and
        // message come from the android namespace.
        String namespace = "http://schemas.android.com/apk/res/com.cyvivio.bplog";

        defaultLow = attrs.getAttributeIntValue(namespace, "defValue1", 25);
        defaultHigh = attrs.getAttributeIntValue(namespace, "defValue2", 75);
        minValue = attrs.getAttributeIntValue(namespace, "minValue", 0);
        maxValue = attrs.getAttributeIntValue(namespace, "maxValue", 100);
        timeDelay = attrs.getAttributeIntValue(namespace, "timeDelay", 300);

        message = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "message");
        title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");

        // A value starting with "@" is parsed as a string resource id and replaced by its text.
        if (message != null && message.startsWith("@")) {
            message = context.getString(Integer.parseInt(message.substring(1)));
        }
        if (title != null && title.startsWith("@")) {
            title = context.getString(Integer.parseInt(title.substring(1)));
        }

        currentLow = defaultLow;
        currentHigh = defaultHigh;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        TextView titleText = (TextView) inflater.inflate(R.layout.dialog_title, null);
        titleText.setCompoundDrawables(null, null, null, null);
        if (title != null) {
            titleText.setText(title);
        }
        builder.setCustomTitle(titleText);

        /* Handle dismissal */
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface di, int id) {
                di.cancel();
            }
        });
    }

    @Override
    protected View onCreateDialogView() {
        RelativeLayout layout;

        layout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.number_picker_pref, null);

        firstPicker = (NumberPicker) layout.findViewById(R.id.pref_num_picker1);
        secondPicker = (NumberPicker) layout.findViewById(R.id.pref_num_picker2);

        /* Start generating our dialog */
        if (message == null) {
            // The message goes into the layout's own text view rather than the builder, and that
            // view is hidden when there is no message.
            layout.findViewById(R.id.pref_txt_picker).setVisibility(View.GONE);
        } else {
            TextView t = (TextView) layout.findViewById(R.id.pref_txt_picker);
            t.setText(message);
        }

        /* Attach listeners */
        firstPicker.onValueChangeListener = this;
        secondPicker.onValueChangeListener = this;

        /* Configure the first and second NumberPickers */
        firstPicker.minValue = minValue;
        firstPicker.maxValue = maxValue;
        secondPicker.minValue = minValue;
        secondPicker.maxValue = maxValue;

        /* Configure time delay */
        firstPicker.repeatDelay = timeDelay;
        secondPicker.repeatDelay = timeDelay;

        return layout;
    }

    @Override
    protected void onBindDialogView(View view) {
        // Runs after onCreateDialogView, so the pickers exist; each time the dialog opens, they
        // show the current pair.
        super.onBindDialogView(view);

        /* Configure NumberPickers with current values */
        firstPicker.setValue(currentLow);
        secondPicker.setValue(currentHigh);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        /* Handle dialog positive dismissal */
        if (positiveResult) {
            // The order is normalized when saving: pickers showing 80 and 60 are stored as
            // "60|80", while these fields keep 80 and 60.
            currentLow = firstPicker.value;
            currentHigh = secondPicker.value;
            if (currentLow > currentHigh) {
                persistString(currentHigh + "|" + currentLow);
            } else {
                persistString(currentLow + "|" + currentHigh);
            }
            // Refreshes the preference's display after a save; Cancel saves nothing.
            notifyChanged();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);

        if (restore) {
            // Reads the saved pair, falling back to the defaults; for "40|90" the '|' is at index
            // 2, which gives 40 and 90. If either part is not a number, both values revert to the
            // defaults.
            String data = getPersistedString(defaultLow + "|" + defaultHigh);

            try {
                currentLow = Integer.parseInt(data.substring(0, data.indexOf("|")));
                currentHigh = Integer.parseInt(data.substring(data.indexOf("|") + 1));
            } catch (NumberFormatException e) {
                currentLow = defaultLow;
                currentHigh = defaultHigh;
            }
        } else {
            // With nothing to restore, the default pair is written at once, for example "25|75"
            // when XML sets no defaults.
            currentLow = defaultLow;
            currentHigh = defaultHigh;
            persistString(defaultLow + "|" + defaultHigh);
        }
    }

    /* Keeps the first picker's value at or below the second one's */
    @Override
    public final void onValueChanged(NumberPicker picker, int newVal) {
        // Moving one picker past the other drags the other along: with 50 and 60, setting the
        // second to 40 also sets the first to 40, and setting the first to 70 also sets the second
        // to 70.
        if (picker.getId() == secondPicker.getId() && newVal < firstPicker.value) {
            firstPicker.setValue(newVal);
        }
        if (picker.getId() == firstPicker.getId() && newVal > secondPicker.value) {
            secondPicker.setValue(newVal);
        }
    }
}
