/*
 * Binds product rows from the cursor and adds the quantity already on the current document for
 * each product, taken from the shared list of lines. Groups get their own background color and
 * hide their price and stock fields.
 */
package kz.quarador.manager.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kz.quarador.manager.R;
import kz.quarador.manager.utils.ReturnDocument;

public class ProductCursorAdapter extends SimpleCursorAdapter {
    /**
     * The caller's list is used as given, so edits to it show up on the next bind.
     */
    ArrayList<ReturnDocument.ReturnLine> items;

    public ProductCursorAdapter(Context context, int resource, Cursor cursor, String[] from, int[] to, ArrayList<ReturnDocument.ReturnLine> lines) {
        super(context, resource, cursor, from, to, 0);
        items = lines;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        Cursor c = (Cursor) getItem(position);
        int i = c.getColumnIndex("is_group");
        boolean isGroup = c.getInt(i) > 0;

        String itemId = c.getString(c.getColumnIndex("_id"));

        TextView tv = row.findViewById(R.id.tvQtyDoc);
        // Cleared first because a recycled row may still show another product's quantity.
        tv.setText("");
        // A linear scan over every line; if several lines share the product, the last one's
        // quantity is shown.
        for (ReturnDocument.ReturnLine line : items) {
            if (line.productId.equals(itemId)) {
                tv.setText(line.quantity.toString());
            }
        }


        if (isGroup) {
            row.setBackgroundColor(Color.parseColor("#505050"));
        } else {
            row.setBackgroundColor(Color.parseColor("#000000"));
        }

        // Group rows hide price and stock, and item rows show them again, because recycled views
        // keep their visibility.
        int []viewIds = new int[] { R.id.tvPrice, R.id.tvQty };
        for (int viewId : viewIds) {
            tv = row.findViewById(viewId);
            if (isGroup) {
                tv.setVisibility(View.INVISIBLE);
            } else {
                tv.setVisibility(View.VISIBLE);
            }
        }
        return row;
    }
}
