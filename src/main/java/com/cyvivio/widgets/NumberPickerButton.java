/*
 * An image button for NumberPicker that ends the picker's repeat stepping when the user lets go.
 * Finger-up or cancel from touch or trackball, and release of the centre or enter key, clear the
 * flag matching this button's id, after which the picker's repeat loop stops at its next run. The
 * events still go on to the normal button handling.
 */
package com.cyvivio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.cyvivio.bplog.R;

public class NumberPickerButton extends ImageButton {

    /**
     * Set by the owning NumberPicker right after inflation; it must be set before any release
     * event arrives.
     */
    NumberPicker picker;

    public NumberPickerButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public NumberPickerButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerButton(final Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        handleTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent event) {
        handleTouch(event);
        return super.onTrackballEvent(event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            resetRepeat();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void handleTouch(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            resetRepeat();
        }
    }

    /**
     * Only a button with the increment or decrement id affects the picker.
     */
    private void resetRepeat() {
        if (R.id.increment == getId()) {
            picker.incrementing = false;
        } else if (R.id.decrement == getId()) {
            picker.decrementing = false;
        }
    }
}
