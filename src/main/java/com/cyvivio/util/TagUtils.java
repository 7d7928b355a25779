/*
 * Reads and replaces the set of tags attached to one log entry of the current user, through the
 * tags provider. getTags queries the tag map under the user id and then the entry id. saveTags
 * first deletes the entry's mappings whose tag is not in the new set. It then bulk-inserts a
 * mapping for every given tag and a row for each in the user's tag list. Both methods read the
 * current user from the application at call time.
 */
package com.cyvivio.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.cyvivio.bplog.BPLApp;
import com.cyvivio.providers.TagsProvider;

import java.util.HashSet;

/**
 * Tag handling utility.
 */
public final class TagUtils {

    /**
     * Returns the distinct tag names mapped to the entry; a null or empty cursor gives an empty
     * set.
     */
    public static HashSet<String> getTags(Context context, long entry_id) {

        HashSet<String> output = new HashSet<>();

        Cursor tags = context.getContentResolver().query(
                Uri.withAppendedPath(Uri.withAppendedPath(TagsProvider.tagMapEntryUri, String.valueOf(BPLApp.getCurrentUser().id)), String.valueOf(entry_id)),
                new String[] { "tag" },
                null,
                null,
                "tag ASC"
        );

        if (tags != null && tags.moveToFirst()) {
            while (!tags.isAfterLast()) {
                output.add(tags.getString(0));
                tags.moveToNext();
            }
        }

        if (tags != null) {
            tags.close();
        }

        return output;
    }

    /**
     * Always returns true; the counts returned by delete and bulkInsert are not checked. A null
     * set and an empty set both remove every mapping of the entry.
     */
    public static boolean saveTags(Context context, long entry_id, HashSet<String> tags) {
        final ContentResolver cr = context.getContentResolver();

        final String uid_str = String.valueOf(BPLApp.getCurrentUser().id);

        if (tags != null && tags.size() != 0) {
            // Generate NOT IN(a, b, c, ...) clause
            final StringBuilder sb = new StringBuilder();
            sb.append("tag NOT IN (");
            for (final String tag : tags) {
                // appendValueToSql quotes and escapes each tag as an SQL string literal, because
                // this clause is built as text rather than with bound arguments. For tags a and b
                // and entry 5, the clause becomes "tag NOT IN ('a','b') AND eid=5".
                DatabaseUtils.appendValueToSql(sb, tag);
                sb.append(",");
            }
            // Drops the comma left after the last tag; the set is non-empty here, so one exists.
            sb.deleteCharAt(sb.lastIndexOf(","));
            sb.append(")");

            // Append entry ID
            sb.append(" AND eid=");

            DatabaseUtils.appendValueToSql(sb, entry_id);

            // Clean up tags, so that only the tags applied to the entry remain
            final Uri dropUri = Uri.withAppendedPath(TagsProvider.tagMapBulkUri, uid_str);
            cr.delete(dropUri, sb.toString(), null);

            // Convert tags to a native array
            String[] stringTags = new String[tags.size()];
            tags.toArray(stringTags);

            // Convert tag data to an array of ContentValues
            ContentValues[] tags_mapped = new ContentValues[tags.size()];
            ContentValues[] tags_exist = new ContentValues[tags.size()];

            // Each tag yields two rows: a mapping keyed by user, eid and tag, and a tag-list row
            // keyed by uid and tag. Tags kept from before are inserted again along with the new
            // ones.
            for (int i = 0; i < stringTags.length; i++) {
                ContentValues tag_mapped = new ContentValues(3);
                tag_mapped.put("user", uid_str);
                tag_mapped.put("eid", entry_id);
                tag_mapped.put("tag", stringTags[i]);
                tags_mapped[i] = tag_mapped;

                ContentValues tag_exists = new ContentValues(2);
                tag_exists.put("uid", uid_str);
                tag_exists.put("tag", stringTags[i]);
                tags_exist[i] = tag_exists;
            }

            // Bulk insert the prepared ContentValues
            cr.bulkInsert(Uri.withAppendedPath(TagsProvider.tagMapBulkUri, uid_str), tags_mapped);
            cr.bulkInsert(Uri.withAppendedPath(TagsProvider.tagsUri, uid_str), tags_exist);

        } else {
            // No tags given, so drop every tag mapped to the entry
            final StringBuilder sb = new StringBuilder();
            sb.append("eid=?");
            final Uri dropUri = Uri.withAppendedPath(TagsProvider.tagMapBulkUri, uid_str);

            // Here the entry id is bound as an argument, unlike the literal appended in the branch
            // above.
            cr.delete(dropUri, sb.toString(), new String[] { String.valueOf(entry_id) });
        }

        return true;
    }
}
