/*
 * A dialog preference that picks a range with two NumberPickers sharing one minimum and maximum.
 * Its settings come from XML attributes, and missing ones take the defaults 25 and 75 for the
 * pair, 0 to 100 for the range and 300 for the delay. The pair is stored as one string "low|high",
 * written in order when the dialog is accepted and parsed back in onSetInitialValue. currentFirst
 * and currentSecond carry the value between the saved string and the pickers.
 */
package com.cyvivio.bplog;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NumberPickerPreference extends DialogPreference
{
	private Context context;
	private NumberPicker firstPicker;
	private NumberPicker secondPicker;

	/**
	 * currentFirst and currentSecond hold the last saved or default pair and fill the pickers each
	 * time the dialog opens.
	 */
	private int minValue, maxValue, defaultFirst, defaultSecond, currentFirst, currentSecond;
	private String dialogMessage;

	private int timeDelay;
	
	private static String androidNamespace = "http://schemas.android.com/apk/res/android";
	private static String appNamespace = "http://schemas.android.com/apk/res/" + "com.cyvivio.bplog";

	public NumberPickerPreference(Context c, AttributeSet attrs)
	{
		super(c, attrs);
		
		context = c;
		
		defaultFirst = attrs.getAttributeIntValue(appNamespace, "defValue1", 25);
		defaultSecond = attrs.getAttributeIntValue(appNamespace, "defValue2", 75);
		
		minValue  = attrs.getAttributeIntValue(appNamespace, "minValue", 0);
		maxValue  = attrs.getAttributeIntValue(appNamespace, "maxValue", 100);
		timeDelay = attrs.getAttributeIntValue(appNamespace, "timeDelay", 300);
		
		dialogMessage = attrs.getAttributeValue(androidNamespace, "dialogMessage");
		
		// A message given as "@<id>" refers to a string resource
		if (dialogMessage != null && dialogMessage.startsWith("@"))
			dialogMessage = context.getString(Integer.parseInt(dialogMessage.substring(1)));
		
		currentFirst  = defaultFirst;
		currentSecond = defaultSecond;
	}
	
	@Override
	protected View onCreateDialogView()
	{
		LayoutInflater inflater = LayoutInflater.from(context);
			
		RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.number_picker_pref, null);

		firstPicker  = ((NumberPicker) rl.findViewById(R.id.pref_num_picker1));
		secondPicker = ((NumberPicker) rl.findViewById(R.id.pref_num_picker2));

		if (dialogMessage == null)
			((TextView) rl.findViewById(R.id.pref_txt_picker)).setVisibility(View.GONE);
		else
			((TextView) rl.findViewById(R.id.pref_txt_picker)).setText(dialogMessage);
		
		// Both pickers get the same range, so either end of the pair can take any value in it.
		firstPicker.minValue = minValue;
		firstPicker.maxValue = maxValue;
		
		secondPicker.minValue = minValue;
		secondPicker.maxValue = maxValue;

		// The timeDelay attribute (300 unless set) is handed to each picker.
		firstPicker.setSpeed(timeDelay);
		secondPicker.setSpeed(timeDelay);

		return rl;
	}
	
	@Override
	protected void onBindDialogView(View v)
	{
		super.onBindDialogView(v);
		
		// onCreateDialogView has already run, so both pickers exist when the saved pair is loaded
		// into them.
		firstPicker.setCurrent(currentFirst);
		secondPicker.setCurrent(currentSecond);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult) {
			currentFirst  = firstPicker.getCurrent();
			currentSecond = secondPicker.getCurrent();
			
			// The smaller value is always stored first, so picking 80 and then 60 saves "60|80".
			if (currentFirst > currentSecond)
				persistString(currentSecond + "|" + currentFirst);
			else
				persistString(currentFirst + "|" + currentSecond);
			
			// notifyChanged lets the shown preference refresh after the new value is stored.
			notifyChanged();
		}
	}
	
	@Override 
	protected void	onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		super.onSetInitialValue(restorePersistedValue, defaultValue);
		
		if (restorePersistedValue) {
			// The text before the '|' is the first value and the text after it the second; "60|80"
			// gives 60 and 80, and non-numeric parts fall back to the defaults.
			final String value = getPersistedString(defaultFirst + "|" + defaultSecond);
			
			try {
				currentFirst  = Integer.parseInt(value.substring(0, value.indexOf("|")));
				currentSecond = Integer.parseInt(value.substring(value.indexOf("|") + 1));
			}
			catch (NumberFormatException e) {
				currentFirst  = defaultFirst;
				currentSecond = defaultSecond;
			}
		}
		else {
			currentFirst  = defaultFirst;
			currentSecond = defaultSecond;
			// With no stored value to restore, the default pair is written so a later read finds
			// "25|75" or the XML defaults.
			persistString(defaultFirst + "|" + defaultSecond);
		}
	}
}
