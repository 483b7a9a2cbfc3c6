/*
 * Binds product rows and sets one fixed background color for groups and another for items, based
 * on the cursor's is_group column.
 */
package kz.quarador.manager.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

public class GroupCursorAdapter extends SimpleCursorAdapter {
    public GroupCursorAdapter(Context context, int resource, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, resource, cursor, from, to, flags);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        Cursor c = (Cursor) getItem(position);
        int i = c.getColumnIndex("is_group");
        // Any positive value counts as a group; the row is recolored on every bind because views
        // are recycled.
        boolean isGroup = c.getInt(i) > 0;

        if (isGroup) {
            row.setBackgroundColor(Color.parseColor("#505050"));
        } else {
            row.setBackgroundColor(Color.parseColor("#000000"));
        }
        return row;
    }
}
