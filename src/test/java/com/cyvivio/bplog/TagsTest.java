package com.cyvivio.bplog;

import static com.cyvivio.Readings.add;
import static com.cyvivio.Readings.user;
import static com.cyvivio.Screens.*;
import static com.cyvivio.TestHost.idle;
import static com.cyvivio.TestHost.openCursors;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.cyvivio.TestHost;
import com.cyvivio.util.TagUtils;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private long entry;

    /** The current user's tags gym and walk on one reading, and another user's swim. */
    private TagManager tags() throws Exception {
        home();
        int ann = user("Ann", null);
        BPLApp.loadUser(app, ann);
        add(1500000000000L, 120, 80, 60, null, 0, 0, null, "swim");
        BPLApp.loadUser(app, 0);
        entry = add(1500000000000L, 120, 80, 60, null, 0, 0, null, "gym", "walk");
        TagManager tags = Robolectric.buildActivity(TagManager.class).setup().get();
        idle();
        return tags;
    }

    private static String names(TagManager tags) throws Exception {
        return rows(tags.getListView(), android.R.id.text1);
    }

    @Test
    public void listsTheCurrentUsersTags() throws Exception {
        // loads run when the test idles, so none is still under way when cursors are counted
        TestHost.deferBackgroundWork();
        TagManager tags = tags();
        assertEquals("gym walk", names(tags));
        // the load leaves open only the list's cursor
        assertEquals(1, openCursors(tags.getLoaderManager().getLoader(5)));
    }

    @Test
    public void renamesATagOnItsReadings() throws Exception {
        TagManager tags = tags();
        tap(tags.getListView(), android.R.id.text1, "gym");
        choose("Edit");
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText("fitness");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("fitness walk", names(tags));
        assertEquals(new HashSet<>(Arrays.asList("fitness", "walk")), TagUtils.getTags(app, entry));
    }

    @Test
    public void deletesATagFromItsReadings() throws Exception {
        TagManager tags = tags();
        tap(tags.getListView(), android.R.id.text1, "walk");
        choose("Delete");
        assertEquals("gym", names(tags));
        assertEquals(new HashSet<>(Arrays.asList("gym")), TagUtils.getTags(app, entry));
    }
}
