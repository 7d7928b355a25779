package com.cyvivio;

import static com.cyvivio.TestHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvivio.bplog.BloodPressureLog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers for the screens: the home, its tabs and menus, dialogs, list rows and views found by their text. */
public final class Screens {
    /** The home that home() built last. */
    public static ActivityController<BloodPressureLog> home;

    private Screens() {
    }

    /** Sets the host up (TestHost) and builds the home. */
    public static BloodPressureLog home() throws Exception {
        TestHost.setUp();
        home = Robolectric.buildActivity(BloodPressureLog.class).setup();
        idle();
        return home.get();
    }

    /** Builds the home and opens the screen behind its menu entry. */
    public static <T extends Activity> T open(int menuId, Class<T> cls) throws Exception {
        home().onOptionsItemSelected(new RoboMenuItem(menuId));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        T screen = Robolectric.buildActivity(cls, started).setup().get();
        idle();
        return screen;
    }

    /** Shows the home's tab with the title and returns its child activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tab(int title, String tag) throws Exception {
        find(home.get().getWindow().getDecorView(), home.get().getString(title)).performClick();
        idle();
        return (T) home.get().getLocalActivityManager().getActivity(tag);
    }

    public static void menu(Activity activity, int id) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /**
     * Picks an options-menu item by title as the window does: the activity's items and its fragments', and an
     * item's own click listener before the activity's onMenuItemSelected.
     */
    public static void menu(Activity activity, String title) throws Exception {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                MenuItem.OnMenuItemClickListener listener = ReflectionHelpers.getField(item, "menuItemClickListener");
                if (listener == null || !listener.onMenuItemClick(item)) {
                    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                }
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    /** Clicks the item of the latest list dialog that shows the given text. */
    public static void choose(String text) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("no item " + text);
    }

    /** Clicks a button of the latest dialog. */
    public static void button(int which) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    public static String toast() {
        return ShadowToast.getLatestToast().getView() instanceof TextView ? String.valueOf(((TextView) ShadowToast.getLatestToast().getView()).getText()) : ShadowToast.getTextOfLatestToast();
    }

    public static String dialogText(int id) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(((TextView) dialog.getWindow().getDecorView().findViewById(id)).getText());
    }

    /** Lets loaders deliver and lays the list out, as the window does. */
    public static void layout(ListView list) throws Exception {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /** Lays the list out; the texts of the rows' views with the given id, top to bottom. */
    public static String rows(ListView list, int id) throws Exception {
        layout(list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(out.length() > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
        }
        return out.toString();
    }

    /** Taps the row showing the text, as a finger does (the row's own click listener). */
    public static void tap(ListView list, int id, String text) throws Exception {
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

    /** The first shown view of the class. */
    public static <T extends View> T find(View view, Class<T> cls) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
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

    /** The first shown view with the text or content description, looking inside the tabs' child windows too. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))
                || text.equals(String.valueOf(view.getContentDescription()))) {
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
