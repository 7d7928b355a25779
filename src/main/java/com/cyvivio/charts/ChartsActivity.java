/*
 * Hosts one chart fragment at a time and steps through a fixed cycle of chart types with back and
 * forward buttons. Paging, data and user changes, log changes and a successful return from the
 * user editor all go through showChart. showChart builds a new fragment for charts[chartIndex] and
 * replaces the one in the chart container. Listeners are registered in onStart and removed in
 * onStop. Ads are shown or hidden, with matching chart padding, depending on the registration
 * state.
 */
package com.cyvivio.charts;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdListener;
import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.BloodPressureLog;
import com.cyvivio.bplog.EditUser;
import com.cyvivio.bplog.NamedItem;
import com.cyvivio.bplog.R;
import com.cyvivio.callback.DataListener;
import com.cyvivio.callback.LogChangeListener;
import com.cyvivio.callback.PagingListener;
import com.cyvivio.callback.RefreshListener;
import com.cyvivio.callback.UserChangeListener;
import com.cyvivio.util.ActionBarStyler;
import com.cyvivio.util.AdHelper;
import com.cyvivio.util.DialogHelper;

/**
 * An activity to host chart views for given user's blood pressure and pulse entries.
 */
public final class ChartsActivity extends Activity implements
        RefreshListener,
        PagingListener,
        DataListener,
        LogChangeListener,
        UserChangeListener
{
    /**
     * All charts listed in the order they should appear.
     */
    private final ChartType[] charts = {
        ChartType.BP_OVERVIEW,
        ChartType.BP_DISTRIBUTION,
        ChartType.BP_PERCENTILES,
        ChartType.BP_SYSDIA,
        ChartType.BP_VSWEIGHT,
        ChartType.PLS_DISTRIBUTION,
        ChartType.WGH_OVERVIEW,
        ChartType.WGH_DISTRIBUTION
    };


    /**
     * First chart to display when activity initializes
     */
    private final ChartType defaultChart = ChartType.BP_OVERVIEW;


    /**
     * Last chart in the list; moving forward from it wraps around to the first one
     */
    private final ChartType lastChart = ChartType.WGH_DISTRIBUTION;


    /**
     * Index of the current chart in {@link #charts} array.
     */
    private int chartIndex = 0;


    /**
     * Lifecycle method.
     */
    @Override protected final void onCreate(final Bundle savedInstanceState) {

        // Window features have to be requested before content is set, so this call comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // chartIndex is 0 on a new instance, so this builds the BP_OVERVIEW fragment and never
        // triggers the weight charts' user prompt.
        final Fragment chart = createCurrentChart();
        super.onCreate(savedInstanceState);

        /*
         * Style the action bar.
         */

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        final ActionBarStyler styler = new ActionBarStyler(this);
        styler
            .setTitle(getActionBar())
            .setTitleRes(getActionBar(), R.string.Analysis);

        setContentView(R.layout.charts_activity);

        // Ads are shown only when isRegistered returns false. The listener gives the chart a
        // bottom padding equal to the ad view's height, so the ad does not cover the chart.
        if (!BloodPressureLog.isRegistered()) {
            AdHelper.showAds(this, new AdListener() {
                @Override public final void rE() {
                    final int height = findViewById(R.id.adView).getHeight();
                    findViewById(R.id.chart).setPadding(0, 10, 10, height);
                }
                @Override public final void onAdFailedToLoad(final int errorCode) {
                }
                @Override public final void rG() {
                }
                @Override public final void rH() {
                }
                @Override public final void rF() {
                }
            });
        }

        final ImageButton next = (ImageButton) findViewById(R.id.ChartForward);
        final ImageButton prev = (ImageButton) findViewById(R.id.ChartBack);

        next.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(final View view) {
                onNext();
            }
        });
        prev.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(final View view) {
                onPrevious();
            }
        });

        // The no data overlay starts hidden. onRefresh reveals it and showChart hides it again.
        findViewById(R.id.no_data).setVisibility(View.INVISIBLE);

        final FragmentTransaction tra = getFragmentManager().beginTransaction();
        tra.replace(R.id.chart, chart);
        // commitAllowingStateLoss lets the replace go through even after instance state has been
        // saved, at the cost of losing that change if the activity is later restored.
        tra.commitAllowingStateLoss();
    }


    /**
     * Creates the fragment for the current chart.
     *
     * @return Chart fragment
     */
    private Fragment createCurrentChart() {

        Fragment chart;
	    final ChartType type = charts[chartIndex];

        switch (type) {
            case BP_OVERVIEW:
                chart = new BpOverviewChartFragment();
                break;

            case BP_DISTRIBUTION:
                chart = new BpDistributionChartFragment();
                break;

            case BP_PERCENTILES:
                chart = new BpPercentilesChartFragment();
                break;

            case BP_VSWEIGHT:
            	chart = new MapWeightFragment();
            	break;

            case BP_SYSDIA:
            	chart = new BloodPressureFragment();
            	break;

            case PLS_DISTRIBUTION:
                chart = new PlsDistributionFragment();
                break;

            case WGH_OVERVIEW:
                // For both weight charts the prompt appears when the current user's flag is unset,
                // but the fragment is still created and shown behind the dialog.
                if (!isUserFlagSet()) {
                    showEditUserPrompt();
                }
                chart = new WghOverviewFragment();
                break;

            case WGH_DISTRIBUTION:
                if (!isUserFlagSet()) {
                    showEditUserPrompt();
                }
                chart = new WghDistributionFragment();
                break;

            default:
                // Reached only for a ChartType value left out of this switch; all eight constants
                // are handled.
                throw new RuntimeException("Unsupported chart requested: " + type);
        }

        // Lets each chart fragment add its own items to the options menu.
        chart.setHasOptionsMenu(true);
        return chart;
    }


    /**
     * Loads the chart Fragment into this Activity, replacing any
     * existing chart.
     */
    private void showChart() {

        /* Remove the "no data" overlay */
        {
            final View noDataView = findViewById(R.id.no_data);
            if (noDataView != null && noDataView.getVisibility() == View.VISIBLE) {
                noDataView.setVisibility(View.INVISIBLE);
            }
        }

        // A fresh fragment is built on every call, so the replaced chart's loaded data and view
        // state are not carried over.
        final Fragment chart = createCurrentChart();
        final FragmentManager fm = getFragmentManager();
        final FragmentTransaction tx = fm.beginTransaction();
        tx.replace(R.id.chart, chart);
        tx.commitAllowingStateLoss();
    }


    /**
     * Lifecycle method.
     */
    @Override public final boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Adds an item with id 52 at order 0. Its listener returns false, so the click is not
        // consumed and normal menu handling still runs after the user picker dialog is shown.
        final MenuItem mi = menu.add(Menu.NONE, 52, 0, R.string.SwitchUser);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mi.setIcon(R.drawable.ic_menu_switchuser);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public final boolean onMenuItemClick(final MenuItem item) {
                DialogHelper.createDialog(ChartsActivity.this, DialogHelper.MSG_PICK_USR_LDR).show();
                return false;
            }
        });
        // Returning true makes the menu visible.
        return true;
    }


    /**
     * Shows the next graph in the list.
     */
    @Override public final void onNext() {

        // lastChart is the final entry of charts, so index 7 wraps to 0. Any other index moves up
        // by one; for example, 2 (BP_PERCENTILES) goes to 3 (BP_SYSDIA). If charts is reordered,
        // lastChart must stay equal to its last element.
        if (charts[chartIndex] == lastChart) {
            chartIndex = 0;
        } else {
            chartIndex++;
        }
        showChart();
    }


    /**
     * Shows the previous graph in the list.
     */
    @Override public final void onPrevious() {

        // defaultChart sits at index 0, so going back from it wraps to 7 (WGH_DISTRIBUTION). The
        // test compares by value, so it needs BP_OVERVIEW to appear only once in charts.
        if (charts[chartIndex] == defaultChart) {
            chartIndex = charts.length - 1;
        } else {
            chartIndex--;
        }
        showChart();
    }


    /**
     * Shows the "no data" overlay.
     */
    @Override public final void onRefresh() {

        findViewById(R.id.no_data).setVisibility(View.VISIBLE);
    }


    /**
     * Implementation of the {@link DataListener} interface.
     */
    @Override public final void onDataChanged() {
        showChart();
    }


    /**
     * Implementation of the {@link DataListener} interface.
     */
    @Override public final void onRestoreProgress(final boolean show) {
        // Rebuilds the chart only when called with false; a true argument leaves the current chart
        // as it is.
        if (!show) {
            showChart();
        }
    }


    /**
     * Implementation of the {@link UserChangeListener} interface.
     */
    @Override public final void onUserChanged(final NamedItem user) {
        showChart();
    }


    @Override
    public final void onLogAdded() {

        // Bottom padding drops to 0 because the ads are hidden right after this.
        findViewById(R.id.chart).setPadding(0, 10, 10, 0);

        AdHelper.hideAds(this);
        showChart();
    }


    @Override
    public final void onLogRemoved() {

        // Uses a fixed bottom padding of 75, because showAds gets no listener here and the
        // height-based padding set up in onCreate is not recomputed.
        findViewById(R.id.chart).setPadding(0, 10, 10, 75);
        AdHelper.showAds(this, null);
        showChart();
    }


    /**
     * Retrieves current user flag from shared preferences as a boolean
     *
     * @return A boolean user flag
     */
    private boolean isUserFlagSet() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The key is "user_" plus the current user's id, for example "user_3" for id 3. An absent
        // key counts as unset.
        return prefs.getBoolean("user_" + BPLApp.getCurrentUser().id, false);
    }


    /**
     * Shows a dialog to inform users about the need to set basic measurements for their selected user.
     * If a user opts to set these measurements, {@link EditUser} activity will be launched.
     */
    private void showEditUserPrompt() {

        final AlertDialog.Builder dialog = DialogHelper.createDialog(this, DialogHelper.MSG_PREF_CONFIGACCT);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public final void onClick(final DialogInterface dialogInterface, final int which) {
                // If no activity handles the intent, the exception is swallowed and the dismiss
                // call is skipped.
                try {
                    // The user id is passed as a string extra under "uid", and 8192 is the request
                    // code that onActivityResult looks for.
                    final Intent target = new Intent(getBaseContext(), EditUser.class);
                    target.putExtra("uid", String.valueOf(BPLApp.getCurrentUser().id));
                    startActivityForResult(target, 8192);
                    dialogInterface.dismiss();
                } catch (final ActivityNotFoundException nfe) {
                    // Nothing we can do about it...
                }
            }
        });
        dialog.show();
    }


    /**
     * Resume the charts activity when returning from {@link EditUser}
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only RESULT_OK for request 8192, the EditUser launch, refreshes the chart. Cancelled
        // edits and other request codes leave the chart unchanged.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                case 8192:
                    showChart();
                    break;
                }
        }
    }


    @Override public final void onStart() {
        super.onStart();

        // Each registration here has a matching unregister call in onStop.
        BPLApp.registerDataListener(this);
        BPLApp.registerUserListener(this);
        BloodPressureLog.registerLicenseCallback(this);
    }


    @Override public final void onStop() {
        super.onStop();

        BPLApp.unregisterDataListener(this);
        BPLApp.unregisterUserListener(this);
        BloodPressureLog.unregisterLicenseCallback(this);
    }


    /**
     * The order of these constants does not decide display order. That comes from the charts
     * array, which lists BP_DISTRIBUTION before BP_PERCENTILES.
     */
    private static enum ChartType {
        BP_OVERVIEW,
        BP_PERCENTILES,
        BP_DISTRIBUTION,
        BP_VSWEIGHT,
        BP_SYSDIA,

        PLS_DISTRIBUTION,

        WGH_OVERVIEW,
        WGH_DISTRIBUTION,
    }
}
