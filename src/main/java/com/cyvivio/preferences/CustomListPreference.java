/*
 * Gives a list-selection preference the same dialog styling as the text-entry variant: the app's
 * title view without icons, an optional message and a Cancel button. The title and message come
 * from the android XML attributes, and values starting with "@" are resolved as string resource
 * ids.
 */
package com.cyvivio.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.cyvivio.bplog.R;

public class CustomListPreference extends ListPreference {

	private String title;
	private String message;

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		message = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "message");
		title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");

		if (message != null && message.startsWith("@")) {
			message = context.getString(Integer.parseInt(message.substring(1)));
		}
		if (title != null && title.startsWith("@")) {
			title = context.getString(Integer.parseInt(title.substring(1)));
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// The base call adds the list items; the lines after it only replace the title, add the
		// message and set the Cancel button.
		super.onPrepareDialogBuilder(builder);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		TextView titleText = (TextView) inflater.inflate(R.layout.dialog_title,
				null);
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
						// Cancel leaves the stored choice unchanged.
						di.cancel();
					}
				});
	}
}
