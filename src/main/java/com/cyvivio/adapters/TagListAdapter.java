/*
 * Binds a tag cursor to list rows that show a fixed icon glyph and the tag text, and a tap on a
 * row opens its context menu. newView attaches an IconRowHolder as each row's tag. bindView fills
 * that holder with the row's cursor position, id and text.
 */
package com.cyvivio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import com.cyvivio.view.holder.IconRowHolder;
import com.cyvivio.bplog.R;

public final class TagListAdapter extends SimpleCursorAdapter
{
    private final LayoutInflater inflater;
    
    public TagListAdapter(final Context context) {
        // No columns are mapped automatically and no cursor is given yet, so bindView fills every
        // row once a cursor is supplied.
        super(context, R.layout.listview, null, new String[0], null, 0);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final View item = inflater.inflate(R.layout.list_item, parent, false);
        final IconRowHolder holder = new IconRowHolder(item);
        holder.getIcon().setText("\ue86a");
        holder.showIcon();
        item.setTag(holder);
        item.setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View v) {
                v.showContextMenu();
            }
        });
        return item;
    }
    
    /**
     * Columns are found by name, so the cursor needs "_id" and "tag". sortKey records the cursor
     * position at bind time and changes whenever a recycled view is bound to another row.
     */
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final IconRowHolder holder = (IconRowHolder)view.getTag();
        holder.sortKey = cursor.getPosition();
        holder.itemId = cursor.getInt(cursor.getColumnIndex("_id"));
        holder.getTitle().setText(cursor.getString(cursor.getColumnIndex("tag")));
    }
}
