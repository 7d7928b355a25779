package com.cyvivio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyvivio.bplog.BloodPressureLog;

import java.io.FileOutputStream;
import java.util.ArrayDeque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: builds the manifest's launcher activity as the host does, optionally runs the steps of
 * -Dstart.steps (separated by ';'), then prints the texts on screen and saves target/start.png.
 * Steps: menu:TITLE (options menu item of the current screen), click:TEXT, longclick:TEXT (TEXT: shown text
 * or content description),
 * type:ID=TEXT (ID is the resource name of an EditText), set:yyyy-MM-dd or set:HH:mm (the date or time picker
 * that shows), back, wait.
 * A screen that a step starts becomes the current screen; a popup or dialog that shows is looked at first, and a
 * list is scrolled to an entry below its end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private Activity current;
    private ActivityController<? extends Activity> shown;
    private final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();

    @Test
    public void start() throws Exception {
        TestHost.setUp();
        // The framework's clock (what the date pickers take for today) reads the machine's time, as the app's does
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        TestHost.deferBackgroundWork();
        // The manifest's launcher activity, as the host starts it
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        shown = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        current = shown.get();
        TestHost.idle();
        String steps = System.getProperty("start.steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (!step.isEmpty()) {
                System.out.println("> " + step);
                run(step);
                TestHost.idle();
                follow();
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== " + current.getClass().getSimpleName()
                + (current.getActionBar() != null && current.getActionBar().getTitle() != null ? " \"" + current.getActionBar().getTitle() + "\"" : ""));
        print(current.getWindow().getDecorView(), "");
        shoot(current.getWindow().getDecorView(), "target/start.png");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== last toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        View popup = windows()[0];
        if (popup != null) {
            System.out.println("== popup");
            print(popup, "");
        }
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
            shoot(dialog.getWindow().getDecorView(), "target/start-dialog.png");
        }
    }

    private void run(String step) throws Exception {
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(verb.length()).replaceFirst("^:", "");
        switch (verb) {
            case "menu":
                Screens.menu(current, arg);
                return;
            case "click":
            case "longclick":
                View view = find(arg);
                ViewGroup parent = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
                View row = view;
                while (parent != null && !(parent instanceof AdapterView)) {
                    row = parent;
                    parent = parent.getParent() instanceof ViewGroup ? (ViewGroup) parent.getParent() : null;
                }
                if (verb.equals("click") && view.hasOnClickListeners()) {
                    // a view with its own click listener takes the tap itself, as on a device (a control in a list row too)
                    view.performClick();
                } else if (parent instanceof Spinner && verb.equals("click")) {
                    // a spinner opens its popup, whose entries the next step finds
                    parent.performClick();
                } else if (parent != null && verb.equals("click") && row.hasOnClickListeners()) {
                    // a row with its own click listener takes the tap itself, as on a device
                    row.performClick();
                } else if (parent != null && verb.equals("click")) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    int position = list.getPositionForView(row);
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                } else if (verb.equals("click")) {
                    view.performClick();
                } else {
                    view.performLongClick();
                }
                return;
            case "type":
                String id = arg.substring(0, arg.indexOf('='));
                // ID is the app's id name, or a platform one as android:id/NAME
                int resId = current.getResources().getIdentifier(id, "id", current.getPackageName());
                EditText edit = editText(findById(resId != 0 ? resId : current.getResources().getIdentifier(id, null, null)));
                edit.setText(arg.substring(arg.indexOf('=') + 1));
                return;
            case "back":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else {
                    // a Back key press, which the activity (and the home's shown tab) sees first
                    current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                return;
            case "set":
                // the date (yyyy-MM-dd) or time (HH:mm) picker that shows is turned to the value
                String[] value = arg.split("[-:]");
                if (value.length == 3) {
                    shown(DatePicker.class).updateDate(Integer.parseInt(value[0]), Integer.parseInt(value[1]) - 1, Integer.parseInt(value[2]));
                } else {
                    shown(TimePicker.class).setHour(Integer.parseInt(value[0]));
                    shown(TimePicker.class).setMinute(Integer.parseInt(value[1]));
                }
                return;
            case "wait":
                return;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** Makes a screen that the last step started the current one. */
    private void follow() throws InterruptedException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(current.getPackageName())) {
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                if (cls != BloodPressureLog.class || current.getClass() != BloodPressureLog.class) {
                    screens.push(shown.pause().stop());
                    shown = Robolectric.buildActivity(cls, next).setup();
                    current = shown.get();
                    TestHost.idle();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else if (next != null) {
            System.out.println("started: " + next);
        }
        // A screen that finished gives way to the one below it, which gets its result if it asked for one.
        while (current.isFinishing() && !screens.isEmpty()) {
            ActivityController<? extends Activity> done = shown.pause();
            shown = screens.pop().restart();
            current = shown.get();
            try {
                shadowOf(current).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            } catch (RuntimeException e) {
                // started without asking for a result
            }
            shown.resume();
            done.stop().destroy();
            TestHost.idle();
        }
    }

    /** The shown windows, top first: a popup (a spinner's), a dialog, the screen. */
    private View[] windows() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return new View[] {popup != null && popup.isShowing() ? popup.getContentView() : null,
                dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null, current.getWindow().getDecorView()};
    }

    private View find(String text) throws InterruptedException {
        for (View window : windows()) {
            View found = window != null ? Screens.find(window, text) : null;
            if (found == null && window != null && scrollTo(window, text)) {
                found = Screens.find(window, text);
            }
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("nothing shows " + text);
    }

    /** Scrolls a shown list to its first entry that shows the text, as a user does; whether one does. */
    private static boolean scrollTo(View view, String text) throws InterruptedException {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (Screens.find(list.getAdapter().getView(i, null, list), text) != null) {
                    list.setSelection(i);
                    TestHost.idle();
                    return true;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (scrollTo(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The shown view of the class, in the top window that has one. */
    private <T extends View> T shown(Class<T> cls) {
        for (View window : windows()) {
            T found = window != null ? Screens.find(window, cls) : null;
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no " + cls.getSimpleName() + " shows");
    }

    private View findById(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(id) : null;
        return found != null ? found : findById(current.getWindow().getDecorView(), id);
    }

    /** The view, or the EditText with its id inside it (a dialog's content frame has the platform content id). */
    private static EditText editText(View view) {
        for (int i = 0; !(view instanceof EditText) && i < ((ViewGroup) view).getChildCount(); i++) {
            View inner = findById(((ViewGroup) view).getChildAt(i), view.getId());
            view = inner instanceof EditText ? inner : view;
        }
        return (EditText) view;
    }

    /** Also looks inside the tabs' child windows, which findViewById does not enter. */
    private static View findById(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findById(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() > 0 ? idName(view) + " " : "";
            String shown = text.getText().length() > 0 ? "\"" + text.getText() + "\"" : "(hint \"" + text.getHint() + "\")";
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + shown + state);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), view instanceof AdapterView ? indent + "  " : indent);
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "#" + view.getId();
        }
    }

    private static void shoot(View view, String path) throws Exception {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
