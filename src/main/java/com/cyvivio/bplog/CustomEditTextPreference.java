/*
 * Extends a text-entry preference so its dialog shows a custom title view and an optional message,
 * both read from the android title and message layout attributes. When the numericOnly attribute
 * in the app namespace is true, input is limited to numbers. The constructor reads and resolves
 * the attributes once, and onPrepareDialogBuilder applies them whenever the dialog is built.
 */
package com.cyvivio.bplog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

public class CustomEditTextPreference extends EditTextPreference {

    private String dialogTitle;
    private String dialogMessage;
    private boolean numericOnly;

    public CustomEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "message");
        this.dialogTitle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
        // Defaults to false when the attribute is absent, leaving the input type unchanged.
        this.numericOnly = attrs.getAttributeBooleanValue("http://schemas.bplog.it/apk/res/bplog", "numericOnly", false);

        // Attribute values given as resource references ("@<id>") are resolved to their text
        if ((null != dialogMessage) && dialogMessage.startsWith("@")) {
            // For example "@123" becomes id 123 and its string; text after "@" that is not an
            // integer makes parseInt throw NumberFormatException.
            dialogMessage = context.getString(Integer.parseInt(dialogMessage.substring(1)));
        }

        if ((null != dialogTitle) && dialogTitle.startsWith("@")) {
            dialogTitle = context.getString(Integer.parseInt(dialogTitle.substring(1)));
        }

        if (numericOnly) {
            // Set once in the constructor on the preference's own edit field.
            getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        TextView customTitle = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.dialog_title, null);
        // Clears any compound drawables from the inflated title layout so only text shows.
        customTitle.setCompoundDrawables(null, null, null, null);
        if (null != dialogTitle) {
            customTitle.setText(dialogTitle);
        }
        builder.setCustomTitle(customTitle);
        if (null != dialogMessage) {
            builder.setMessage(dialogMessage);
        }
        // Sets the cancel button after super, replacing its negative button, and hands this
        // preference to the listener.
        builder.setNegativeButton(android.R.string.cancel, new EditTextCancelListener(this));
    }
}
