/*
 * Tests for TagManager and TagsProvider with two users. tags() creates Ann and switches to her
 * with BPLApp.loadUser to add a reading tagged swim. It then switches back to user 0, adds a
 * reading tagged gym and walk, launches TagManager and idles so its list loads. The tests check
 * that the list, and provider queries and deletes through a URI ending in a user id, reach only
 * that user's tags. They also check that renaming or deleting from the list changes the tags
 * stored on the reading.
 */
package com.cyvivio.bplog;

import static com.cyvivio.Readings.add;
import static com.cyvivio.Readings.user;
import static com.cyvivio.Screens.*;
import static com.cyvivio.TestHost.idle;
import static com.cyvivio.TestHost.openCursors;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import com.cyvivio.TestHost;
import com.cyvivio.providers.TagsProvider;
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
    /**
     * The id of user 0's tagged reading, which the rename and delete tests read back through
     * TagUtils.
     */
    private long entry;
    private int ann;

    /** The current user's tags gym and walk on one reading, and another user's swim. */
    private TagManager tags() throws Exception {
        home();
        ann = user("Ann", null);
        BPLApp.loadUser(app, ann);
        add(1500000000000L, 120, 80, 60, null, 0, 0, null, "swim");
        // Switching back to user 0 is needed, because the next reading would otherwise belong to
        // Ann.
        BPLApp.loadUser(app, 0);
        entry = add(1500000000000L, 120, 80, 60, null, 0, 0, null, "gym", "walk");
        TagManager tags = Robolectric.buildActivity(TagManager.class).setup().get();
        // Idling lets the list's loader deliver its rows before the tests read them.
        idle();
        return tags;
    }

    private static String names(TagManager tags) throws Exception {
        // Joins the row texts in list order, separated by spaces, as the asserted strings show.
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
    public void aSelectionWithOrKeepsToTheUsersTags() throws Exception {
        tags();
        ContentResolver cr = app.getContentResolver();
        // Appending the user id to tagsUri scopes the query and the delete to that user's tags.
        Uri mine = Uri.withAppendedPath(TagsProvider.tagsUri, String.valueOf(BPLApp.getCurrentUser().id));
        String[] swimOrWalk = {"swim", "walk"};
        try (Cursor c = cr.query(mine, new String[] {"tag"}, "tag=? OR tag=?", swimOrWalk, null)) {
            // swim belongs to Ann, so the OR selection matches only walk here.
            assertEquals(1, c.getCount());
        }
        assertEquals(1, cr.delete(mine, "tag=? OR tag=?", swimOrWalk));
        try (Cursor c = cr.query(Uri.withAppendedPath(TagsProvider.tagsUri, String.valueOf(ann)), new String[] {"tag"}, null, null, null)) {
            // Ann's swim tag is still there after user 0's delete.
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void renamesATagOnItsReadings() throws Exception {
        TagManager tags = tags();
        tap(tags.getListView(), android.R.id.text1, "gym");
        choose("Edit");
        // Types the new name into the edit dialog's text field before confirming.
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText("fitness");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("fitness walk", names(tags));
        // The rename reaches the stored reading too, not just the list.
        assertEquals(new HashSet<>(Arrays.asList("fitness", "walk")), TagUtils.getTags(app, entry));
    }

    @Test
    public void deletesATagFromItsReadings() throws Exception {
        TagManager tags = tags();
        tap(tags.getListView(), android.R.id.text1, "walk");
        choose("Delete");
        assertEquals("gym", names(tags));
        // Only gym remains on the reading.
        assertEquals(new HashSet<>(Arrays.asList("gym")), TagUtils.getTags(app, entry));
    }
}
