/*
 * Shows charts in a full-screen WebView and lets swipe gestures page and zoom through them. A
 * ChartHandler is attached to the page's JavaScript under the name "android", and the gesture
 * listener calls the same instance. Gestures are matched against a library loaded from
 * R.raw.gestures, and a recognised swipe is turned into a ChartHandler call. The page is reloaded
 * from the Refresh menu item and whenever the configuration changes, and the WebView is destroyed
 * with the activity.
 */
package com.cyvivio.bplog;

import android.app.Activity;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyvivio.charts.ChartHandler;

import java.util.ArrayList;

public class Charts extends Activity implements GestureOverlayView.OnGesturePerformedListener
{
	/**
	 * These names must match the gesture names stored in R.raw.gestures, or recognised gestures
	 * trigger nothing.
	 */
	private final String swipeLeftGesture  = "swipe_left";
	private final String swipeRightGesture = "swipe_right";
	private final String swipeUpGesture    = "swipe_up";
	private final String swipeDownGesture  = "swipe_down";

	private ChartHandler cl;
	private WebView webview;
	
	private GestureLibrary store;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{ 
		super.onCreate(savedInstanceState);
		
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		LayoutInflater infl = getLayoutInflater();
		View content = infl.inflate(R.layout.analysis, null);
		
		setContentView(content);
		
		// Load the gesture library
		store = GestureLibraries.fromRawResource(this, R.raw.gestures);
		
		// If the library fails to load, the activity is finished, because onGesturePerformed
		// relies on store.
		if (!store.load()) {
			Log.d("Blood Pressure Log", "Unable to load gestures!");
			finish();
		}
		
		GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
		
		gestures.addOnGesturePerformedListener(this);
		
		webview = (WebView) findViewById(R.id.Analysis);
		
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		
		final WebSettings settings = webview.getSettings();
		
		// JavaScript must be on for the chart page to run and to reach the "android" interface.
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		cl = new ChartHandler(webview);
		// The page reaches the handler's exposed methods through window.android.
		webview.addJavascriptInterface(cl, "android");
		
		//Load the chart page
		webview.loadUrl("file:///android_asset/charts/chart.html");
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture)
	{
		final ArrayList<Prediction> predictions = store.recognize(gesture);
		
		//Give a gesture at least a relatively high score to avoid any false positives
		if (predictions.size() > 0 && predictions.get(0).score >= 1.0) {
			final String action = predictions.get(0).name;
			
			// Swiping left shows the next chart, right shows the previous one, up zooms in and
			// down zooms out; any other gesture name is ignored.
			if (action.equals(swipeLeftGesture))
				cl.plotNext();
			else if (action.equals(swipeRightGesture))
				cl.plotPrevious();
			else if (action.equals(swipeUpGesture))
				cl.zoomIn();
			else if (action.equals(swipeDownGesture))
				cl.zoomOut();
		}
	}
	
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The view is hidden before destroy so it is no longer drawn while it is torn down.
        webview.setVisibility(View.GONE);
        webview.destroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfiguration)
    {
    	//Force redraw
    	webview.loadUrl("javascript:window.location.reload()");
		super.onConfigurationChanged(newConfiguration);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        super.onCreateOptionsMenu(menu);
        // Adds a Refresh item with id 44 whose listener reloads the page.
        final MenuItem item = menu.add(0, 44, 0, R.string.Refresh);
        
        item.setIcon(android.R.drawable.ic_menu_rotate);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				webview.reload();
				return true;
			}
        });
        
        // Returning true makes the menu show.
        return true;
	}
}
