/*
 * Binds cursor rows to list rows that each show a fixed icon glyph and a title, and a tap on a row
 * opens its context menu. newView builds each row once and stores an IconRowHolder as its tag.
 * bindView reuses that holder to fill in the title and id for whichever cursor row the view now
 * shows.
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
import com.cyvivio.providers.LogProvider;

@SuppressWarnings("deprecation")
public final class SimpleListAdapter extends SimpleCursorAdapter
{
    private final LayoutInflater inflater;
    
    public SimpleListAdapter(final Context context) {
        // The columns passed here are mapped to text1, but bindView is overridden and fills the
        // row itself. The adapter starts with no cursor, so it shows no rows until a cursor is
        // supplied.
        super(context, android.R.layout.activity_list_item, null, LogProvider.UserColumns.columns, new int[] { android.R.id.text1 }, 0);
        inflater = LayoutInflater.from(context);
    }
    
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final View item = inflater.inflate(R.layout.list_item, parent, false);
        final IconRowHolder holder = new IconRowHolder(item);
        holder.getIcon().setText("\ue8f4");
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
     * Columns are read by position: 0 is the integer id and 1 is the title. The cursor's
     * projection must keep that order.
     */
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final IconRowHolder holder = (IconRowHolder)view.getTag();
        holder.getTitle().setText(cursor.getString(1));
        holder.itemId = cursor.getInt(0);
    }
}
