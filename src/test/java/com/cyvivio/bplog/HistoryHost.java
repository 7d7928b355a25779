package com.cyvivio.bplog;

import static com.cyvivio.bplog.DataHost.idle;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvivio.TestHost;
import com.cyvivio.providers.LogProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers for History, users and tags (besides DataHost's): the home's History tab, users, list rows. */
final class HistoryHost {
    static ActivityController<BloodPressureLog> home;

    private HistoryHost() {
    }

    static BloodPressureLog start() throws Exception {
        TestHost.setUp();
        home = Robolectric.buildActivity(BloodPressureLog.class).setup();
        idle();
        return home.get();
    }

    /** Shows the home's History tab and returns its child activity. */
    static History history() throws Exception {
        find(home.get().getWindow().getDecorView(), home.get().getString(R.string.TabHistory)).performClick();
        idle();
        return (History) home.get().getLocalActivityManager().getActivity("history");
    }

    /** A user row as EditUser stores it; returns its id. */
    static int user(String name, Double height) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("height", height);
        return Integer.parseInt(RuntimeEnvironment.getApplication().getContentResolver().insert(LogProvider.userUri, v).getLastPathSegment());
    }

    /** Lays the list out; the texts of the rows' views with the given id, top to bottom. */
    static String rows(ListView list, int id) throws Exception {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(out.length() > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
        }
        return out.toString();
    }

    static String rows(History history) throws Exception {
        return rows(history.getListView(), R.id.lb_bpvalue);
    }

    /** Taps the row showing the text, as a finger does (the row's own click listener). */
    static void tap(ListView list, int id, String text) throws Exception {
        rows(list, id);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("no row " + text);
    }

    static String dialogText(int id) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(((TextView) dialog.getWindow().getDecorView().findViewById(id)).getText());
    }

    static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
