/*
 * Lets the user pick an integer in a range, by typing or with increment and decrement buttons that
 * wrap from one end of the range to the other. Changes flow through changeValue or commitInput,
 * which update value, tell the optional listener and redraw the text field through updateEditText.
 * Typing is checked as it happens by ValuesInputFilter: without displayed labels it hands off to
 * NumberRangeKeyListener, which accepts digits only and refuses edits whose result exceeds
 * maxValue; with labels it accepts only prefixes of a label. A long press starts repeatRunnable,
 * which keeps stepping until NumberPickerButton clears the incrementing or decrementing flag on
 * release.
 */
package com.cyvivio.widgets;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvivio.bplog.R;

import java.util.Formatter;
import java.util.Locale;

public class NumberPicker extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener {

    public interface OnValueChangeListener {
        void onValueChanged(NumberPicker picker, int newVal);
    }

    public static interface NumberFormatter {
        String toString(int value);
    }

    /**
     * One buffer and argument array serve every call, so each call empties the buffer before
     * formatting; 7 gives "07" and 123 gives "123".
     */
    public static final NumberFormatter ZERO_PADDED_FORMATTER = new NumberFormatter() {
        final StringBuilder buffer = new StringBuilder();
        final Formatter     bufferFormatter = new Formatter(buffer);
        final Object[]      formatArgs = new Object[1];

        @Override
        public final String toString(final int value) {
            formatArgs[0] = value;
            buffer.delete(0, buffer.length());
            bufferFormatter.format("%02d", formatArgs);
            return bufferFormatter.toString();
        }
    };

    private static final char[] DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' }; 

    private final EditText editText;
    private final InputFilter inputFilter;

    private final Handler mHandler;
    /**
     * Each run steps once and reschedules itself after repeatDelay milliseconds, so at the default
     * 250 a held button moves four values a second; once both flags are false the run ends without
     * rescheduling, which stops the loop.
     */
    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public final void run() {
            if (incrementing) {
                changeValue(value + 1);
                mHandler.postDelayed(this, repeatDelay);
            } else if (decrementing) {
                changeValue(value - 1);
                mHandler.postDelayed(this, repeatDelay);
            }
        }
    };

    /**
     * Package-private so NumberPickerButton can reset them on release.
     */
    boolean incrementing;
    boolean decrementing;

    public long     repeatDelay = 250;

    private NumberPickerButton incrementButton;
    private NumberPickerButton decrementButton;

    /**
     * Writing these fields directly skips the text update that setValue performs.
     */
    public int      value;
    public int      minValue;
    public int      maxValue;

    private int     previousValue;

    private String[] displayedValues;
    private NumberFormatter formatter;

    public OnValueChangeListener onValueChangeListener;

    public NumberPicker(final Context context) {
        this(context, null);
    }

    public NumberPicker(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPicker(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs);

        setOrientation(VERTICAL);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.number_picker, this, true);

        mHandler = new Handler();

        final InputFilter valuesFilter = new ValuesInputFilter();
        inputFilter = new NumberRangeKeyListener();

        incrementButton = (NumberPickerButton) findViewById(R.id.increment);
        incrementButton.setOnClickListener(this);
        incrementButton.setOnLongClickListener(this);
        incrementButton.picker = this;

        decrementButton = (NumberPickerButton) findViewById(R.id.decrement);
        decrementButton.setOnClickListener(this);
        decrementButton.setOnLongClickListener(this);
        decrementButton.picker = this;

        editText = (EditText) findViewById(R.id.numberpicker_input);
        editText.setOnFocusChangeListener(this);
        // Only the values filter is installed; it reaches the range filter by delegating, so both
        // rules apply through this one entry.
        editText.setFilters(new InputFilter[] { valuesFilter });
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        // Carries a disabled state read by the superclass constructor over to the buttons and text
        // field.
        if (!isEnabled())
        {
            setEnabled(false);
        }

        minValue = 0;
        maxValue = 300;
    }

    @Override
    public void setEnabled(final boolean enabled)
    {
        super.setEnabled(enabled);
        incrementButton.setEnabled(enabled);
        decrementButton.setEnabled(enabled);
        editText.setEnabled(enabled);
    }

    public final void setValue(final int _value) {
        value = _value;
        updateEditText();
    }

    @Override
    public void onClick(final View v)
    {
        // Typed text is committed first, so a step starts from what the user entered, not the last
        // stored value.
        commitInput(editText);
        if (!editText.hasFocus()) {
            editText.requestFocus();
        }
        if (R.id.increment == v.getId()) {
            changeValue(value + 1);
        } else if (R.id.decrement == v.getId()) {
            changeValue(value - 1);
        }
    }

    /**
     * With the default range 0 to 300, stepping up from 300 gives 0 and stepping down from 0 gives
     * 300.
     */
    protected final void changeValue(int newValue) {

        /* Wrap around the values if we go past the start or end */
        if (newValue > maxValue) {
            newValue = minValue;
        } else if (newValue < minValue) {
            newValue = maxValue;
        }

        previousValue = value;
        value = newValue;

        notifyValueChanged();

        updateEditText();
    }

    private void notifyValueChanged() {
        if (onValueChangeListener != null) {
            onValueChangeListener.onValueChanged(this, value);
        }
    }

    private void updateEditText() {
        if (null == displayedValues) {
            editText.setText(
                formatter != null
                    ? formatter.toString(value)
                    : String.valueOf(value));
        } else {
            // Labels are indexed from minValue, so with minValue 1 the value 1 shows the first
            // label.
            editText.setText(displayedValues[value - minValue]);
        }
        editText.setSelection(editText.getText().length());
    }

    private final class NumberRangeKeyListener extends NumberKeyListener {
        @Override public final int getInputType() { return InputType.TYPE_CLASS_NUMBER; }

        @Override
        protected final char[] getAcceptedChars()
        {
            return DIGITS;
        }

        /**
         * Builds the text the edit would produce and refuses the inserted part when that number is
         * above maxValue; with maxValue 300, typing 5 after "29" gives 295 and is kept, while
         * typing 1 after "30" gives 301 and is refused.
         */
        @Override public final CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
            CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
            if (null == filtered) {
                filtered = source.subSequence(start, end);
            }

            final String result = "" + dest.subSequence(0, dstart) + filtered + dest.subSequence(dend, dest.length());

            // An edit that empties the field is allowed, so the user can delete all digits before
            // retyping.
            if ("".equals(result)) {
                return result;
            }
            try {
                if (parseValue(result) > maxValue) {
                    filtered = "";
                }
            } catch (final NumberFormatException e) {
                // More digits than an int holds are past maxValue too.
                filtered = "";
            }
            return filtered;
        }
    }

    private final class ValuesInputFilter implements InputFilter {

        @Override
        public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
            CharSequence filtered;
            if (null == displayedValues) {
                filtered = inputFilter.filter(source, start, end, dest, dstart, dend);
            } else {
                filtered = String.valueOf(source.subSequence(start, end));

                // Case is ignored under the default locale; the edit stands only if some label
                // starts with the resulting text, otherwise nothing is inserted.
                final String result = String.valueOf("" + dest.subSequence(0, dstart) + filtered + dest.subSequence(dend, dest.length())).toLowerCase(Locale.getDefault());

                for (final String val : displayedValues) {
                    if (val.toLowerCase(Locale.getDefault()).startsWith(result)) {
                        return filtered;
                    }
                }
                return "";
            }
            return filtered;
        }
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        if (!hasFocus) {
            commitInput(v);
        }
    }

    /**
     * Empty text just restores the shown value; a number outside minValue to maxValue is dropped
     * and the text reset, and the listener hears only of a real change.
     */
    private void commitInput(final View textView) {
        final String inputText = String.valueOf(((TextView) textView).getText());
        if ("".equals(inputText)) {
            updateEditText();
        } else {
            final int current = parseValue(inputText.toString());

            if (current >= minValue && current <= maxValue) {
                if (value != current) {
                    previousValue = value;
                    value = current;
                    notifyValueChanged();
                }
            }
            updateEditText();
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        // If the text field had focus, clearing it commits typed text through onFocusChange before
        // repeating starts.
        editText.clearFocus();

        if (R.id.increment == v.getId())
        {
            incrementing = true;
            mHandler.post(repeatRunnable);
        }
        else if (R.id.decrement == v.getId())
        {
            decrementing = true;
            mHandler.post(repeatRunnable);
        }

        // Returning true consumes the long press, so releasing the button does not also fire a
        // click.
        return true;
    }

    /**
     * With labels, input matches the first label starting with it, case ignored, giving that index
     * plus minValue; labels "Jan" and "Feb" with minValue 1 turn "f" into 2. Unmatched input is
     * parsed as a number, falling back to minValue.
     */
    private int parseValue(final String inputText)
    {
        if (displayedValues != null)
        {
            for (int i = 0; i < displayedValues.length; i++)
            {
                final String val = inputText.toLowerCase(Locale.getDefault());
                if (displayedValues[i].toLowerCase(Locale.getDefault()).startsWith(val))
                {
                    return i + minValue;
                }
            }
            try
            {
                return Integer.parseInt(inputText);
            }
            catch (final NumberFormatException e)
            {
                return minValue;
            }
        }
        else
        {
            return Integer.parseInt(inputText);
        }
    }
}
