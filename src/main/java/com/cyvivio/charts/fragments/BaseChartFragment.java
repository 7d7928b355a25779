/*
 * Shared base for the chart screens. onCreate reads the trend-line, averaging and zoom preferences
 * and styles the crosshair, legend and backgrounds. onStart then calls the subclass's loadData,
 * and subclasses build their axes through styleAxis and addNumberYAxis. Gestures come back here: a
 * double tap pages the hosting activity and a long touch toggles the legend. Save requests a
 * snapshot, and onSnapshotDone adds a logo and caption on a background thread, writes a JPEG under
 * the app directory and posts a notification built with view and share intents.
 */
package com.cyvivio.charts.fragments;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.aa;
import android.support.v4.app.ai;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.cyvivio.bplog.AppPaths;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.BloodPressureLog;
import com.cyvivio.bplog.NamedItem;
import com.cyvivio.bplog.R;
import com.cyvivio.callback.PagingListener;
import com.cyvivio.util.ActionBarStyler;
import com.cyvivio.util.BuildInfo;
import com.cyvivio.util.ChartDataProvider;
import com.cyvivio.util.DialogHelper;
import com.cyvivio.util.NotificationHelper;
import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.ChartFragment;
import com.rentavan.charts.ChartStyle;
import com.rentavan.charts.Crosshair;
import com.rentavan.charts.GridStripeStyle;
import com.rentavan.charts.GridlineStyle;
import com.rentavan.charts.Legend;
import com.rentavan.charts.LegendStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.TickMark;
import com.rentavan.charts.TickStyle;
import com.rentavan.charts.Title;
import com.rentavan.charts.TitleStyle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

@SuppressWarnings("unchecked")
public abstract class BaseChartFragment extends ChartFragment
	implements
	PagingListener,
	ShinobiChart.OnGestureListener,
	ShinobiChart.OnSnapshotDoneListener {

	private ChartDataProvider helper;
	private Context mContext;

	/**
	 * Used as the action-bar subtitle, the snapshot caption and the base of the saved file name,
	 * and first called during onCreate.
	 */
	protected abstract String getChartTitle();
	/**
	 * Indexed by series position in the subclasses' plotting loops, so it needs at least one color
	 * per series.
	 */
	protected abstract int[] getSeriesColors();
	/**
	 * Called from every onStart, so loading repeats each time the fragment starts.
	 */
	protected abstract void loadData();

	/**
	 * Black at alpha 0x40 (64 of 255, about a quarter opacity), shared by gridlines and tick lines
	 * on every axis built here.
	 */
	public final int gridColor = Color.argb(0x40, 0, 0, 0);

	/**
	 * Both flags are read from preferences in onCreate, with a default of true.
	 */
	public boolean useAverages;
	public boolean showTrendLines;

	public int defaultZoom = 30;
	/**
	 * Starts as a copy of defaultZoom, is replaced in onCreate by the saved chartsZoomLevel, and
	 * counts days shown before the last entry.
	 */
	int zoomLevel = defaultZoom;

	/**
	 * Creates the provider on the first call and returns that same instance afterwards; mContext
	 * is only set in onCreate, so a call before then builds it with a null context.
	 */
	public final ChartDataProvider getHelper() {
		if(helper == null) {
			this.helper = new ChartDataProvider(mContext);
		}

		return helper;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mContext = getActivity()
						.getApplicationContext();

		// Registered builds set defaultZoom to 0; zoomLevel is read from preferences below rather
		// than from this field.
		if(BloodPressureLog.isRegistered()) {
			this.defaultZoom = 0;
		}

		/* Load user's display preferences */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		showTrendLines = prefs.getBoolean("chartsShowTrendLines", true);
		useAverages = prefs.getBoolean("chartsUseAverages", true);

		/* Try loading previously zoomed range, or apply default */
		try {
			// If the key holds another type, getInt throws ClassCastException; the catch stores
			// the int 30 so later reads succeed, and zoomLevel keeps its current value.
			zoomLevel = prefs.getInt("chartsZoomLevel", 30);
		} catch(ClassCastException e) {
			prefs.edit()
				.putInt("chartsZoomLevel", 30)
				.apply();
		}

		/* Enable 'snap to points' on touch */
		getShinobiChart().getCrosshair()
						.setLineSeriesInterpolationEnabled(false);
		getShinobiChart().getCrosshair()
						.setMode(Crosshair.Mode.SINGLE_SERIES);

		// Delay before a held touch counts as a long touch, which onLongTouchDown uses to toggle
		// the legend.
		getShinobiChart().setLongTouchTimeout(175);
		// Must be registered before the Save item calls requestSnapshot, since onSnapshotDone is
		// what writes the saved image.
		getShinobiChart().setOnSnapshotDoneListener(this);

		/* Style and show chart legend */
		Legend legend = getShinobiChart().getLegend();
		legend.setPlacement(Legend.Placement.INSIDE_PLOT_AREA);
		legend.setPosition(Legend.Position.TOP_LEFT);
		legend.setMaxSeriesPerRow(-2);
		legend.setVisibility(View.VISIBLE);
		LegendStyle legendStyle = legend.getStyle();

		legendStyle.setBackgroundColor(Color.argb(0xa0, 0xff, 0xff, 0xff));
		legendStyle.setSymbolCornerRadius(6f);
		legendStyle.setSymbolWidth(8);
		legendStyle.setTextSize(11);
		legendStyle.setTextAlignment(Gravity.START);

		legendStyle.setSymbolLabelGap(1);
		legendStyle.setRowVerticalMargin(3);
		legendStyle.setBorderWidth(0);
		legendStyle.setPadding(3);
		legendStyle.setSymbolAlignment(Legend.SymbolAlignment.LEFT);
		legend.setPadding(0,0,0,0);

		// Sets the action-bar subtitle to the chart title, so getChartTitle must work before any
		// data has loaded.
		new ActionBarStyler(getActivity()).setSubtitleText(getActivity().getActionBar(), getChartTitle());

		ChartStyle style = getShinobiChart().getStyle();
		style.setPlotAreaBackgroundColor(0xffffffff);
		style.setCanvasBackgroundColor(Color.WHITE);
		style.setBackgroundColor(Color.WHITE);

		getShinobiChart().setOnGestureListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		loadData();
	}

	/**
	 *
	 * Style the <code>Axis</code> to the desired <code>AxisStyle</code>.
	 *
	 * @param axis
	 * <code>Axis</code> to set <code>AxisStyle</code> on.
	 */
	final void styleAxis(Axis<?,?> axis) {
		axis.enableGesturePanning(true);
		axis.enableGestureZooming(true);
		axis.enableMomentumPanning(true);
		axis.allowPanningOutOfMaxRange(false);
		axis.setCurrentDisplayedRangePreservedOnUpdate(true);
		axis.setTickMarkClippingModeHigh(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);
		axis.setTickMarkClippingModeLow(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);

		AxisStyle defaultAxisStyle = axis.getStyle();

		GridlineStyle gridStyle = defaultAxisStyle.getGridlineStyle();
		gridStyle.setGridlinesShown(true);

		gridStyle.setLineColor(gridColor);

		TickStyle tickStyle = defaultAxisStyle.getTickStyle();
		tickStyle.setLineColor(gridColor);
		tickStyle.setMinorTicksShown(true);
		tickStyle.setLabelTextSize(11);

		TitleStyle titleStyle = defaultAxisStyle.getTitleStyle();
		titleStyle.setTextSize(12);
		titleStyle.setPadding(2);
		titleStyle.setMargin(2);
		titleStyle.setPosition(Title.Position.CENTER);

		GridStripeStyle gridStripeStyle = defaultAxisStyle.getGridStripeStyle();
		// Grid stripes are turned on only for axes styled here; addNumberYAxis does not enable
		// them.
		gridStripeStyle.setGridStripesShown(true);

	}

	/**
	 * Builds a fresh numeric y-axis styled like styleAxis minus grid stripes; each call adds
	 * another axis rather than replacing one.
	 */
	public final void addNumberYAxis() {
		NumberAxis yAxis = new NumberAxis();
		yAxis.enableGestureZooming(true);
		yAxis.enableGesturePanning(true);
		yAxis.enableMomentumPanning(true);
		yAxis.allowPanningOutOfMaxRange(false);
		yAxis.setCurrentDisplayedRangePreservedOnUpdate(true);
		yAxis.setPosition(Axis.Position.NORMAL);
		yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);
		yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);

		AxisStyle defaultAxisStyle = yAxis.getStyle();

		GridlineStyle gridStyle = defaultAxisStyle.getGridlineStyle();
		gridStyle.setGridlinesShown(true);

		gridStyle.setLineColor(gridColor);

		TickStyle tickStyle = defaultAxisStyle.getTickStyle();
		tickStyle.setLineColor(gridColor);
		tickStyle.setMinorTicksShown(true);
		tickStyle.setLabelTextSize(11);

		TitleStyle titleStyle = defaultAxisStyle.getTitleStyle();
		titleStyle.setTextSize(12);
		titleStyle.setPadding(2);
		titleStyle.setMargin(2);
		titleStyle.setPosition(Title.Position.CENTER);

		getShinobiChart().addYAxis(yAxis);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.rentavan.charts.ShinobiChart.OnGestureListener#onSingleTouchDown
	 * (com.rentavan.charts.ShinobiChart, android.graphics.PointF)
	 */
	@Override
	public void onSingleTouchDown(ShinobiChart pChart, PointF pPoint) {}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.rentavan.charts.ShinobiChart.OnGestureListener#onSingleTouchUp
	 * (com.rentavan.charts.ShinobiChart, android.graphics.PointF)
	 */
	@Override
	public void onSingleTouchUp(ShinobiChart pChart, PointF pPoint) {}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.rentavan.charts.ShinobiChart.OnGestureListener#onDoubleTapDown
	 * (com.rentavan.charts.ShinobiChart, android.graphics.PointF)
	 */
	@Override
	public void onDoubleTapDown(ShinobiChart pChart, PointF pPoint) {}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.rentavan.charts.ShinobiChart.OnGestureListener#onDoubleTapUp
	 * (com.rentavan.charts.ShinobiChart, android.graphics.PointF)
	 */
	@Override
	public void onDoubleTapUp(ShinobiChart pChart, PointF pPoint) {
		// A double tap pages the hosting activity when it implements PagingListener; otherwise the
		// tap does nothing.
		Activity activity = getActivity();

		if(activity instanceof PagingListener) {
			// Taps left of the plot center go to onNext, the rest to onPrevious; with the center
			// at x = 500, x = 120 calls onNext and x = 500 calls onPrevious.
			if(pPoint.x < pChart.getPlotAreaRect().centerX()) {
				((PagingListener) activity).onNext();
			} else {
				((PagingListener) activity).onPrevious();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.rentavan.charts.ShinobiChart.OnGestureListener#onLongTouchDown
	 * (com.rentavan.charts.ShinobiChart, android.graphics.PointF)
	 */
	@Override
	public void onLongTouchDown(ShinobiChart pChart, PointF pPoint) {
		Legend legend = getShinobiChart().getLegend();

		if(legend.isShown()) {
			legend.setVisibility(View.INVISIBLE);
		} else {
			legend.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.rentavan.charts.ShinobiChart.OnGestureListener#onLongTouchUp
	 * (com.rentavan.charts.ShinobiChart, android.graphics.PointF)
	 */
	@Override
	public void onLongTouchUp(ShinobiChart pChart, PointF pPoint) {}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.rentavan.charts.ShinobiChart.OnGestureListener#onSwipe(com
	 * .rentavan.charts.ShinobiChart, android.graphics.PointF,
	 * android.graphics.PointF)
	 */
	@Override
	public void onSwipe(ShinobiChart pChart, PointF pStart, PointF pFinish) {}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.rentavan.charts.ShinobiChart.OnGestureListener#onSwipeEnd(
	 * com.rentavan.charts.ShinobiChart, android.graphics.PointF,
	 * boolean, android.graphics.PointF)
	 */
	@Override
	public void onSwipeEnd(ShinobiChart pChart, PointF pStart, boolean pHorizontal, PointF pFinish) {}

	@Override
	public void onSecondTouchDown(ShinobiChart pChart, PointF pPoint1, PointF pPoint2) {}

	@Override
	public void onSecondTouchUp(ShinobiChart pChart, PointF pPoint1, PointF pPoint2) {}

	@Override
	public void onPinch(ShinobiChart pChart, PointF pPoint1, PointF pPoint2, PointF pPoint3) {}

	@Override
	public void onPinchEnd(ShinobiChart pChart, PointF pPoint1, boolean pHorizontal, PointF pPoint2) {}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem save = menu.add(48,
								48,
								Menu.NONE,
								R.string.Save);

		save.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		save.setIcon(android.R.drawable.ic_menu_save);

		save.setOnMenuItemClickListener(
			new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Only registered builds take a snapshot; others get dialog 12 instead, and
					// the click is consumed either way by returning true.
					if(BloodPressureLog.isRegistered()) {
						getShinobiChart().requestSnapshot();
					} else {
						DialogHelper.createDialog(getActivity(), 12).show();
					}

					return true;
				}

		});
	}

	@Override
	public void onSnapshotDone(final Bitmap snapshot) {
		// Composing the image and writing the file run on a new background thread instead of the
		// snapshot callback.
		new Thread(
			new Runnable() {
				String username;

				@Override
				public void run() {
					try {
						// With no current user, a message is recorded through BuildInfo and
						// NamedItem.defaultName is used in the file name.
						this.username = BPLApp.getCurrentUser().safeName;
					} catch(NullPointerException e) {
						BuildInfo.setBuildProperties("[charts] Current user is null");
						this.username = NamedItem.defaultName;
					}

					String title = getChartTitle();
					String prefix = title + ": ";
					String dateStamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
					// Runs of non-word characters become single underscores before lower-casing;
					// the title Pulse / Weight gives pulse_weight_<yyyyMMdd-HHmmss>_<user>.jpg.
					String filename = title.replaceAll("\\W+", "_").trim().toLowerCase(Locale.getDefault()) + "_" + dateStamp + "_" + username + ".jpg";
					File saveFile = new File(AppPaths.appDir + "/" + filename);
					float verticalOffset;

					try {
						if(saveFile.exists() && !saveFile.delete()) {
							NotificationHelper nh = new NotificationHelper(getActivity(), prefix + getString(R.string.DataNotSaved), android.R.drawable.stat_sys_warning);
							nh.show();
						}

						DisplayMetrics dm = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

						// Sizes scale with the font density; at scaledDensity 2.0 the text is 24
						// px and the logo 64 px square.
						float textSize = 12 * dm.scaledDensity;
						float logoSize = 32 * dm.scaledDensity;

						Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
						logo = Bitmap.createScaledBitmap(logo, (int)logoSize, (int)logoSize, false);

						// The canvas is 10 px wider and logoSize + 20 px taller than the snapshot,
						// which is drawn 10 px down with the footer below it.
						Bitmap workBitmap = Bitmap.createBitmap(snapshot.getScaledWidth(dm) + 10, (int) (snapshot.getScaledHeight(dm) + logoSize + 20), snapshot.getConfig());
						// With a snapshot scaling to 800 px and a 64 px logo, the canvas is 884 px
						// tall and this offset 879, so the logo spans 815 to 879, the app name
						// baseline is 839 and the title's 871.
						verticalOffset = workBitmap.getScaledHeight(dm) - 5;

						Canvas out = new Canvas(workBitmap);
						out.drawColor(Color.WHITE);
						out.drawBitmap(snapshot, 0, 10, null);
						out.drawBitmap(logo, 10, verticalOffset - logoSize, null);
						// Both source bitmaps are recycled once drawn and cannot be used again,
						// including the snapshot passed into this callback.
						snapshot.recycle();
						logo.recycle();

						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
						paint.setColor(Color.DKGRAY);
						paint.setTextSize(textSize);
						out.drawText(getString(R.string.app_long_name), 10 + logoSize, textSize + (verticalOffset - logoSize), paint);
						out.drawText(title, 10 + logoSize, verticalOffset - 8, paint);

						FileOutputStream fos = new FileOutputStream(saveFile);
						// The finally block closes the stream even if compression or flushing
						// throws; the image is written as JPEG at quality 85.
						try {
							workBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
							workBitmap.recycle();
							fos.flush();
						} finally {
							fos.close();
						}

						// Both intents point at the saved file as image/jpeg; the share intent
						// also carries the chart title as title, subject and text.
						Intent view = new Intent(Intent.ACTION_VIEW)
										.setDataAndType(Uri.fromFile(saveFile), "image/jpeg");

						Intent share = new Intent(Intent.ACTION_SEND)
										.setType("image/jpeg")
										.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(saveFile))
										.putExtra(Intent.EXTRA_TITLE, title)
										.putExtra(Intent.EXTRA_SUBJECT, title)
										.putExtra(Intent.EXTRA_TEXT, title);

						PendingIntent viewPending = PendingIntent.getActivity(getActivity(), 0, view, 0);
						PendingIntent sharePending = PendingIntent.getActivity(getActivity(), 0, share, 0);

				        // The notification is assembled from the app name, the title-prefixed
				        // saved message and the view and share PendingIntents built above.
				        aa.d_2 noti =
				        		new aa.d_2(getActivity())
				        		.aa(android.R.drawable.stat_sys_download_done)
				        		.b(getString(R.string.app_long_name))
				        		.c(prefix + getString(R.string.DataSaved));
				        noti.Ax = viewPending;
				        noti.AP.add(new aa.a_2(getString(R.string.Share), sharePending));

				        ai manager = ai.g(getActivity());
				        // A new random id per save gives each saved chart its own notification,
				        // barring a rare collision.
				        int notificationId = new Random().nextInt();
				        Notification notification = noti.build();
				        Bundle extras = aa.a(notification);

				        /* Post through the side channel when the notification requests it */
				        if(extras != null && extras.getBoolean("android.support.useSideChannel")) {
				        	ai.f task = new ai.f(manager.mContext.getPackageName(), notificationId, notification);
				        	// The lock on ai.Bz makes concurrent saves create the shared ai.BA at
				        	// most once before posting to it.
				        	synchronized(ai.Bz) {
				        		if(ai.BA == null) {
				        			ai.BA = new ai.h(manager.mContext.getApplicationContext());
				        		}
				        		ai.BA.mHandler.obtainMessage(0, task).sendToTarget();
				        	}
				        	ai.BB.a(manager.By, notificationId);
				        } else {
				        	ai.BB.a(manager.By, notificationId, notification);
				        }

		            } catch(IOException e) {
						// A failed write ends in a not-saved warning instead of the saved
						// notification.
						NotificationHelper nh = new NotificationHelper(getActivity(), prefix + getString(R.string.DataNotSaved), android.R.drawable.stat_sys_warning);
						nh.show();
		            }
				}
		}).start();
	}
}
