/*
 * Shows a dialog with a custom title view and a layout holding a message line, a progress count
 * and a percentage, all refreshed through Handler messages. The progress setters only store their
 * value until the dialog has started; after that they also post an update. onCreate builds the
 * views and picks one of two progress handlers from the indeterminate flag, so that flag must be
 * set before the dialog is created. Updates are coalesced: a message is posted only when none is
 * pending, and the handler reads the current fields when it runs.
 */
package com.cyvivio.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyvivio.bplog.R;

import java.text.NumberFormat;

public final class ProgressDialog2 extends AlertDialog {

	/**
	 * Both handlers are made in onCreate, and postProgressUpdate posts to this dialog's own.
	 */
	private Handler			progressHandler;
	/**
	 * Writes the stored title into the title view; only onStart messages it, so setTitle alone
	 * just stores the text.
	 */
	private Handler			titleHandler;
	CharSequence			title;
	TextView				titleView;

	/**
	 * Width-formatted pattern fed progress then max: progress 5 of max 10 gives "5/10", while a
	 * one-digit value is padded, so 3 of 5 gives "3/ 5".
	 */
	String					progressNumberFormat;

	private TextView		messageView;
	TextView				progressNumberView;
	TextView				progressPercentView;
	public int				max;
	public int				progress;
	CharSequence			message;

	public boolean			indeterminate	= true;
	private int				increment;
	private boolean			started;		// dialog started?
	NumberFormat			progressPercentFormat;

	public ProgressDialog2(Context context) {
		super(context);

		progressNumberFormat = "%1d/%2d";
		progressPercentFormat = NumberFormat.getPercentInstance();
		// Percent format with no fraction digits, so a ratio of 0.75 prints as 75% in the default
		// locale.
		progressPercentFormat.setMaximumFractionDigits(0);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		/* Set layout and retrieve information views */
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.progress_dialog, null);
		messageView = (TextView) view.findViewById(R.id.progress_message);
		progressNumberView = (TextView) view.findViewById(R.id.number_progress);
		progressPercentView = (TextView) view.findViewById(R.id.percent_progress);
		titleView = (TextView) inflater.inflate(R.layout.dialog_title, null);
		//remove icon
		titleView.setCompoundDrawables(null, null, null, null);

		// Visibility is fixed here, so changing indeterminate after creation neither shows nor
		// hides the percent view.
		if (indeterminate) {
			progressPercentView.setVisibility(View.INVISIBLE);
		} else {
			progressPercentView.setVisibility(View.VISIBLE);
		}

		/* Set title, message and view */
		setCustomTitle(titleView);
		setView(view);

		/* Initialize progress info */
		if (progress > 0)
			setProgress(progress);
		if (increment > 0)
			increment += increment;
		if (message != null)
			setProgressMessage(message);

		// The handler chosen here decides what later updates touch: the determinate one writes
		// count and percent, the indeterminate one writes the progress message into the count
		// view.
		if (indeterminate == false) {
			progressHandler = new Handler() {

				// Connect call-back to UI thread.
				@Override
				public final void handleMessage(Message msg) {
					super.handleMessage(msg);

					if (progressNumberFormat != null) {
						String format = progressNumberFormat;
						progressNumberView.setText(String.format(format, progress, max));
					} else {
						progressNumberView.setText("");
					}

					if (progressPercentFormat != null) {
						// Example: progress 3 with max 4 gives 0.75, shown as 75%.
						double percent = (double) progress / (double) max;
						progressPercentView.setText(progressPercentFormat.format(percent));
					} else {
						progressPercentView.setText("");
					}
				}
			};
		} else {
			progressHandler = new Handler() {

				// Connect call-back to UI thread.
				@Override
				public final void handleMessage(Message msg) {
					super.handleMessage(msg);

					progressNumberView.setText(message);
				}
			};
		}

		titleHandler = new Handler() {

			@Override
			public final void handleMessage(Message msg) {
				super.handleMessage(msg);

				titleView.setText(title);
			}
		};

		// Force UI update.
		postProgressUpdate();
		// The custom title and view are set before this call, which is where AlertDialog installs
		// its content.
		super.onCreate(savedInstanceState);
	}

	@Override
	public final void onStart() {
		super.onStart();

		if (titleHandler != null) {
			// Skipping when a message is already queued keeps repeated starts from posting the
			// title twice.
			if (!titleHandler.hasMessages(0))
				titleHandler.sendEmptyMessage(0);
		}

		started = true;
	}

	@Override
	protected final void onStop() {
		super.onStop();
		started = false;
	}

	/**
	 * Set the current progress.
	 * 
	 * @param value
	 *            the progress value
	 */
	public final void setProgress(int value) {
		progress = value;
		// Before onStart only the field changes; the update forced at the end of onCreate shows
		// the stored value.
		if (started)
			postProgressUpdate();
	}

	@Override
	public final void setMessage(CharSequence message) {
		messageView.setText(message);
	}

	public final void setProgressMessage(CharSequence message) {
		this.message = message;
		if (started)
			postProgressUpdate();
	}

	@Override
	public final void setTitle(CharSequence title) {
		this.title = title;
	}

	/**
	 * Force a progress update.
	 */
	private void postProgressUpdate() {
		if (progressHandler != null) {
			if (!progressHandler.hasMessages(0))
				progressHandler.sendEmptyMessage(0);
		}
	}
}
