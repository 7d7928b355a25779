/*
 * Drives the charts shown in a WebView. It picks a data task by chart index, waits for that task's
 * JSON result, and then calls JavaScript functions in the loaded page to plot the data or show an
 * error. The chart index and period index are static, so every instance shares the current
 * selection and keeps it between instances. The zoom and plot-navigation methods step these
 * indices with wraparound and then pull the data again. The constructor loads localized month
 * names, titles and labels into static fields that getLabel and getTitle read, so an instance must
 * be built before getTitle is used.
 */
package com.cyvivio.charts;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyvivio.bplog.BloodPressureLog;
import com.cyvivio.bplog.R;

import java.util.Calendar;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;

public class ChartHandler {
  /**
   * Kept in the range 0 to 3 by plotNext and plotPrevious; it picks the data task in pullChartData
   * and the title in getTitle.
   */
  private static int plotIndex = 0;
  /**
   * Kept in the range 2 to 7 by zoomIn and zoomOut, and passed to the data task as its period
   * argument.
   */
  private static int periodIndex = 2;
  private final Calendar calendar = Calendar.getInstance();
  private WebView webView;
  private final int pieChartCode = 0;
  private final int lineChartCode = 1;
  private Resources resources;

  private static String[] shortMonthNames;
  private static String[] chartTitles;
  private static String daysLabel, lastLabel;

  public ChartHandler(WebView webView) {
    this.webView = webView;
    resources = this.webView.getContext().getResources();
    shortMonthNames = resources.getStringArray(R.array.ShortMonthNames);
    chartTitles = resources.getStringArray(R.array.ChartTitles);
    daysLabel = resources.getString(R.string.Days);
    lastLabel = resources.getString(R.string.Last);

    // Charts are never cached.
    this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
  }

  /**
   * Formats a time as the short month name, an HTML line break and the day of month. A time on
   * March 5 gives ShortMonthNames[2] and then "<br/>5", because Calendar months count from zero;
   * the calendar field is reused on each call.
   */
  public String getLabel(long milliseconds) {
    calendar.setTimeInMillis(milliseconds);
    return shortMonthNames[calendar.get(Calendar.MONTH)] + "<br/>" + calendar.get(Calendar.DAY_OF_MONTH);
  }

  public void pullChartData() {
    // Shows the loading text as the page title before the blocking fetch that follows.
    webView.loadUrl("javascript:setTitle(\"" + resources.getString(R.string.LoadingData) + "\")");
    pullChartData(plotIndex, periodIndex);
  }

  public void donePlotting() {
  }

  @SuppressWarnings("unused")
  public void pullChartData(final int ptype, final int period) {
    final Context context = webView.getContext();
    JSONArray jsonData = null;
    // Starts as the failure message and stays so when the task is interrupted, fails or times out,
    // because isDataRetrieved is never set to true here.
    String javascriptCallback = "javascript:showError(\"" + context.getString(R.string.OperationFailed) + "\", \"" + getTitle() + "\")";
    boolean isDataRetrieved = false;
    AsyncTask<Integer, Void, JSONArray> dataTask = null;
    int chartType = pieChartCode;

    // Cases 0 and 3 use the pie plotter and cases 1 and 2 the line plotter; any other ptype
    // returns before the stored indices change.
    switch (ptype) {
      case 0:
        dataTask = new PieDataTask(context);
        chartType = pieChartCode;
        break;
      case 1:
        dataTask = new LineDataTask(context);
        chartType = lineChartCode;
        break;
      case 2:
        dataTask = new MonthlyDataTask(context);
        chartType = lineChartCode;
        break;
      case 3:
        dataTask = new WeeklyDataTask(context);
        chartType = pieChartCode;
        break;
      default:
        return;
    }

    dataTask.execute(period);
    try {
      // Blocks the calling thread for up to ten seconds while waiting for the task's JSON result.
      jsonData = dataTask.get(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      if(isDataRetrieved) {
        javascriptCallback = (chartType == pieChartCode ? "javascript:plotPieChart(" + jsonData.toString() + ", \"" + getTitle() + "\")"
            : "javascript:plotLineChart(" + jsonData.toString() + ", \"" + getTitle() + "\")");
      }
      webView.loadUrl(javascriptCallback);
      plotIndex = ptype;
      periodIndex = period;
      return;
    } catch (ExecutionException e) {
      if(isDataRetrieved) {
        javascriptCallback = (chartType == pieChartCode ? "javascript:plotPieChart(" + jsonData.toString() + ", \"" + getTitle() + "\")"
            : "javascript:plotLineChart(" + jsonData.toString() + ", \"" + getTitle() + "\")");
      }
      webView.loadUrl(javascriptCallback);
      plotIndex = ptype;
      periodIndex = period;
      return;
    } catch (TimeoutException e) {
      if(isDataRetrieved) {
        javascriptCallback = (chartType == pieChartCode ? "javascript:plotPieChart(" + jsonData.toString() + ", \"" + getTitle() + "\")"
            : "javascript:plotLineChart(" + jsonData.toString() + ", \"" + getTitle() + "\")");
      }
      webView.loadUrl(javascriptCallback);
      plotIndex = ptype;
      periodIndex = period;
      return;
    }

    // A null result with no exception shows the no-data message instead of the generic failure.
    if(jsonData != null) {
      javascriptCallback = (chartType == pieChartCode ? "javascript:plotPieChart(" + jsonData.toString() + ", \"" + getTitle() + "\")"
          : "javascript:plotLineChart(" + jsonData.toString() + ", \"" + getTitle() + "\")");
    } else if(!isDataRetrieved) {
      javascriptCallback = "javascript:showError(\"" + context.getString(R.string.NoDataForPeriod) + "\", \"" + getTitle() + "\")";
    }
    webView.loadUrl(javascriptCallback);
    // The indices are stored only after a callback is sent, so a later call to pullChartData with
    // no arguments repeats this selection.
    plotIndex = ptype;
    periodIndex = period;
  }

  @SuppressWarnings("unused")
  public void zoomIn() {
    // Wraps from 7 back to 2, so repeated calls cycle 2, 3, 4, 5, 6, 7, 2.
    if(periodIndex == 7) {
      periodIndex = 2;
    } else {
      ++periodIndex;
    }
    pullChartData();
  }

  @SuppressWarnings("unused")
  public void zoomOut() {
    // The mirror of zoomIn: from 2 it wraps to 7.
    if(periodIndex == 2) {
      periodIndex = 7;
    } else {
      --periodIndex;
    }
    pullChartData();
  }

  @SuppressWarnings("unused")
  public void plotNext() {
    // Cycles 0, 1, 2, 3, 0; plotPrevious walks the same ring backwards.
    if(plotIndex == 3) {
      plotIndex = 0;
    } else {
      ++plotIndex;
    }
    pullChartData();
  }

  @SuppressWarnings("unused")
  public void plotPrevious() {
    if(plotIndex == 0) {
      plotIndex = 3;
    } else {
      --plotIndex;
    }
    pullChartData();
  }

  @SuppressWarnings("unused")
  public static String getTitle() {
    return chartTitles[plotIndex] + ": " + lastLabel + " " + ChartType.periods[periodIndex] + " " + daysLabel;
  }
  
  @SuppressWarnings("unused")
  public float getDensity() {
    return BloodPressureLog.getDensity();
  }
  
  @SuppressWarnings("unused")
  public String getInitHeader() {
    return resources.getString(R.string.LoadingData);
  }
  
  @SuppressWarnings("unused")
  public int getScreenH() {
    // Reads the default display's current pixel height through the window service.
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) webView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    return metrics.heightPixels;
  }

  @SuppressWarnings("unused")
  public int getScreenW() {
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) webView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    return metrics.widthPixels;
  }
}
