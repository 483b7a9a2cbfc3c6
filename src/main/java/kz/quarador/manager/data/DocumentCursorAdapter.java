/*
 * Binds document rows to a list layout, giving each row a background color chosen by doc_state and
 * showing request_date as a date in the device's format. The cursor must contain doc_state and
 * request_date columns.
 */
package kz.quarador.manager.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.sql.Date;
import java.text.DateFormat;

public class DocumentCursorAdapter extends SimpleCursorAdapter implements SimpleCursorAdapter.ViewBinder {
    private DateFormat dateFormat;

    public DocumentCursorAdapter(Context context, int resource, Cursor cursor, String[] from, int[] to) {
        super(context, resource, cursor, from, to, 0);
        // Registering itself as the binder lets setViewValue run for every mapped column before
        // the default binding.
        setViewBinder(this);
        this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Cursor c = (Cursor) getItem(position);
        int index = c.getColumnIndex("doc_state");
        // Only states 0, 1 and 2 set a color; any other state keeps the background the inflated or
        // recycled view already had.
        int docState = c.getInt(index);

        switch (docState) {
            case 0:
                view.setBackgroundColor(Color.parseColor("#0095b6"));
                break;
            case 1:
                view.setBackgroundColor(Color.parseColor("#4b0082"));
                break;
            case 2:
                view.setBackgroundColor(Color.parseColor("#000000"));
                break;
        }
        return view;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        int i = cursor.getColumnIndex("request_date");

        if (columnIndex == i) {
            // request_date holds epoch milliseconds, which java.sql.Date wraps for the formatter.
            // Returning false lets SimpleCursorAdapter bind every other column in its usual way.
            Date requestDate = new Date(cursor.getLong(i));
            ((TextView) view).setText(dateFormat.format(requestDate));

            return true;
        }

        return false;
    }
}
