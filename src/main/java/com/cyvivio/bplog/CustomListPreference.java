/*
 * Extends a list preference so its dialog uses a custom inflated title and an optional message,
 * both taken from the android title and message layout attributes. The constructor resolves
 * resource references once, and onPrepareDialogBuilder applies the stored text each time the
 * dialog is built.
 */
package com.cyvivio.bplog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

public class CustomListPreference extends ListPreference {

    private String dialogTitle;
    private String dialogMessage;

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "message");
        this.dialogTitle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
        // Attribute values given as resource references ("@<id>") are resolved to their text
        if ((null != dialogMessage) && dialogMessage.startsWith("@")) {
            // For example "@123" is parsed to id 123 and replaced by that string; a literal that
            // starts with "@" but is not an integer would throw.
            dialogMessage = context.getString(Integer.parseInt(dialogMessage.substring(1)));
        }
        if ((null != dialogTitle) && dialogTitle.startsWith("@")) {
            dialogTitle = context.getString(Integer.parseInt(dialogTitle.substring(1)));
        }
    }

    @SuppressLint("InflateParams") @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        TextView customTitle = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.dialog_title, null);
        // Removes any drawables set by the title layout.
        customTitle.setCompoundDrawables(null, null, null, null);
        if (null != dialogTitle) {
            customTitle.setText(dialogTitle);
        }
        builder.setCustomTitle(customTitle);
        if (null != dialogMessage) {
            builder.setMessage(dialogMessage);
        }
        // Replaces the default negative button with one whose listener receives this preference.
        builder.setNegativeButton(android.R.string.cancel, new ListCancelListener(this));
    }
}
