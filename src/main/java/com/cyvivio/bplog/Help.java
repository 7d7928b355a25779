/*
 * Shows help content in a full-screen WebView. The content depends on the intent extras: an
 * "asset" extra names a file under the help assets, and otherwise a "content" extra gives a raw
 * resource id that LoadContentTask reads in the background. With no extras, the default help.html
 * page is shown.
 */
package com.cyvivio.bplog;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Window;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

public class Help extends Activity
{
	private WebView webView;
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        this.webView = new WebView(this);

        this.setContentView(webView);

		final Bundle extras = this.getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey("asset"))
				webView.loadUrl("file:///android_asset/help/" + extras.getString("asset"));
			else {
				final Integer content = extras.getInt("content");
				new LoadContentTask(content).execute();
			}
		}
		else {
			webView.loadUrl("file:///android_asset/help/help.html");
		}
	}

	/**
	 * The stream is opened when the task is built, and text starts as the failure message, so a
	 * failed read still shows that message. onPreExecute shows a loading notice, doInBackground
	 * reads the resource, and onPostExecute shows the result as XHTML.
	 */
	private final class LoadContentTask extends AsyncTask<Void, Void, String>
	{
		private String text;
		private final InputStream stream;
		private final Resources resources = getResources();

		public LoadContentTask(final Integer content)
		{
			stream = resources.openRawResource(content);
			text = resources.getString(R.string.OperationFailed);
		}
		
		@Override
		protected final void onPreExecute()
		{
			final String msg = Help.this.getString(R.string.LoadingData);
			Help.this.webView.loadData(msg, "text/plain", "utf-8");
		}
		
		@Override
		protected final String doInBackground(Void... params)
		{
			return this.readText();
		}
		
		@Override
	     protected final void onPostExecute(String result)
		{
			// Base64 keeps a '#' or '%' in the page from being read as part of a URL.
			Help.this.webView.loadData(Base64.encodeToString(result.getBytes(), Base64.NO_WRAP), "application/xhtml+xml", "base64");
		}
		
		private String readText()
		{
			try {
				// The buffer is sized by available(), filled by a single read and decoded with the
				// platform default charset.
				final byte[] buffer = new byte[stream.available()];
	            stream.read(buffer);
	            text = new String(buffer);
			}
			catch (IOException e) {}
			finally {
				// The stream is closed whether or not the read succeeded.
				try { stream.close(); } catch (IOException e) {}
			}

	     	return text;
		}
	}
}
