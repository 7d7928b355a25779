/*
 * Deletes the files in a File array on a background thread while a horizontal progress dialog
 * counts the successful deletions, then dismisses the dialog and shows a "done" toast. The dialog
 * is created in onPreExecute, so every later callback relies on it already existing.
 */
package com.cyvivio.bplog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cyvivio.widgets.Toaster;

import java.io.File;

public final class DeleteFilesTask
	extends AsyncTask
{
	private ProgressDialog progressDialog;
	private Context mContext;

	@Override
	protected final void onPreExecute()
	{
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(mContext.getString(R.string.PleaseWait));
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	@Override
	protected final Object doInBackground(Object[] files)
	{
		int count = 1;
		// The cast needs the argument array given to execute to be a File[] itself, not an
		// Object[] holding files.
		progressDialog.setMax(((File[])files).length);
		for(File file : (File[])files)
		{
			// Progress only advances when a delete succeeds, so failed deletions leave the bar
			// short of its maximum.
			if(file.delete())
				publishProgress(new Integer[] { count++ });
		}

		return null;
	}

	@Override
	protected final void onProgressUpdate(Object[] values)
	{
		Integer[] progress = (Integer[]) values;
		progressDialog.setProgress(progress[0]);
	}

	public DeleteFilesTask(Context c)
	{
		mContext = c;
	}


	@Override
	protected final void onPostExecute(Object result)
	{
		progressDialog.dismiss();
		Toaster.makeToast(mContext, mContext.getString(R.string.Done), Toast.LENGTH_SHORT).show();
	}
}
