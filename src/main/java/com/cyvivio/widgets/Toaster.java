/*
 * Builds toasts that show centred text in a custom layout; callers get the toast back and must
 * show it themselves.
 */
package com.cyvivio.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvivio.bplog.R;

public final class Toaster extends Toast {

    /**
     * Private so toasts are made only through makeToast.
     */
    private Toaster(final Context context) {
        super(context);
    }

    public static Toaster makeToast(final Context context, final int resid, final int duration) {
        // Looks the text up from a string resource, keeping any styling, then builds the toast as
        // the text overload does.
        return makeToast(context, context.getText(resid), duration);
    }

    public static Toaster makeToast(final Context context, final CharSequence text, final int duration) {
        // The toast takes the application context, while the layout is inflated with the caller's
        // context.
        final Toaster toast = new Toaster(context.getApplicationContext());
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final TextView tv = (TextView) inflater.inflate(R.layout.toast_layout, null);
        tv.setText(text);

        toast.setView(tv);
        return toast;
    }
}
