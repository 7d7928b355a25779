/*
 * Extends the text-entry preference so its dialog uses the app's own title view, an optional
 * message and a Cancel button. The constructor reads the title and message from the android XML
 * attributes, resolving resource references to text. It can also limit input to numbers through a
 * numericOnly attribute in a separate namespace. onPrepareDialogBuilder applies all of this when
 * the dialog is built.
 */
package com.cyvivio.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.cyvivio.bplog.R;

public class CustomEditTextPreference extends EditTextPreference {

    private String title;

    private String message;

    private boolean numericOnly;

    public CustomEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        message = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "message");
        title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");

        // Defaults to false, which leaves the edit field's inherited input type in place.
        numericOnly = attrs.getAttributeBooleanValue("http://schemas.bplog.it/apk/res/bplog", "numericOnly", false);

        // A value of "@" plus digits, such as "@123", is treated as a string resource id: the
        // digits are parsed and the string is looked up, while plain text is kept as it is.
        if (message != null && message.startsWith("@")) {
            message = context.getString(Integer.parseInt(message.substring(1)));
        }
        if (title != null && title.startsWith("@")) {
            title = context.getString(Integer.parseInt(title.substring(1)));
        }

        if (numericOnly) {
            // Only the number class is set, with no sign or decimal flags, so entry is limited to
            // digits.
            getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        TextView titleText = (TextView) inflater.inflate(R.layout.dialog_title, null);
        // Clears any icons the inflated title layout carries.
        titleText.setCompoundDrawables(null, null, null, null);
        if (title != null) {
            titleText.setText(title);
        }
        builder.setCustomTitle(titleText);

        if (message != null) {
            builder.setMessage(message);
        }

        /* Handle dismissal. */
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int id) {
                        // Cancel closes the dialog without a positive result, so the edited text
                        // is not saved.
                        di.cancel();
                    }
                });
    }
}
