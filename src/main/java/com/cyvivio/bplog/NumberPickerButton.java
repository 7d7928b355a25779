/*
 * An image button that steps its NumberPicker when a press ends. Touch and trackball events step
 * it on release or cancel, and key presses step it on Enter or the D-pad centre key. The view id
 * decides the direction, so setNumberPicker must be called before any of these events.
 */
package com.cyvivio.bplog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class NumberPickerButton extends ImageButton
{
	private NumberPicker numberPicker;
	
	public NumberPickerButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public NumberPickerButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NumberPickerButton(Context context)
	{
		super(context);
	}
	
	public void setNumberPicker(NumberPicker picker)
	{
		numberPicker = picker;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		handleMotionEvent(event);
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		handleMotionEvent(event);
		return super.onTrackballEvent(event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_ENTER ||
			keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{
			applyStep();
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	private void handleMotionEvent(MotionEvent e)
	{
		if (e.getAction() == MotionEvent.ACTION_CANCEL || 
			e.getAction() == MotionEvent.ACTION_UP)
		{
			applyStep();
		}
	}
	
	private void applyStep()
	{
		// Buttons with an id other than increment or decrement do nothing.
		if (R.id.increment ==  getId())
			numberPicker.increment();
		else if (R.id.decrement == getId())
			numberPicker.decrement();
	}
}
