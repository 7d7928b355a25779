package com.cyvivio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;

import com.cyvivio.bplog.BloodPressureLog;

import java.util.HashSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers for the settings, reminders and help screens: reached from the home's menu. */
public final class SettingsHost {
    private SettingsHost() {
    }

    /** Builds the home and opens the screen behind its menu entry. */
    public static <T extends Activity> T open(int menuId, Class<T> cls) throws Exception {
        for (String helper : new String[] {"LogProvider$LogDbHelper", "TagsProvider$TagsDatabaseHelper", "RemindersProvider$ReminderDbHelper", "SensorsProvider$SensorDbHelper"}) {
            ReflectionHelpers.setStaticField(Class.forName("com.cyvivio.providers." + helper), "instance", null);
        }
        for (String listeners : new String[] {"dataListeners", "userListeners"}) {
            ((HashSet<?>) ReflectionHelpers.getStaticField(Class.forName("com.cyvivio.bplog.BPLApp"), listeners)).clear();
        }
        TestHost.setUp();
        BloodPressureLog home = Robolectric.buildActivity(BloodPressureLog.class).setup().get();
        idle();
        home.onOptionsItemSelected(new RoboMenuItem(menuId));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        T screen = Robolectric.buildActivity(cls, started).setup().get();
        idle();
        return screen;
    }

    /** Picks an options-menu item by title as the window does: the fragments' items and their listeners too. */
    public static void menu(Activity activity, String title) throws Exception {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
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

    /** Runs the main looper until loaders and tasks have delivered. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(15);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
