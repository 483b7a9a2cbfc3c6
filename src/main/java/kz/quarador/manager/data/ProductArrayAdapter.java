/*
 * Shows return-document lines from a list in memory, one row per line with its product name, price
 * and quantity. Inflated rows keep a ViewHolder in their tag, so recycled rows skip the
 * findViewById lookups. The list given to the constructor is what is shown, so changes to it
 * appear once the adapter is notified.
 */
package kz.quarador.manager.data;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kz.quarador.manager.R;
import kz.quarador.manager.utils.ReturnDocument;

public class ProductArrayAdapter extends ArrayAdapter<ReturnDocument.ReturnLine> {
    private final Activity activity;
    private final ArrayList<ReturnDocument.ReturnLine> items;

    public ProductArrayAdapter(Activity activity, ArrayList<ReturnDocument.ReturnLine> items) {
        super(activity, R.layout.nom_item, items);
        this.activity = activity;
        this.items = items;
    }

    static class ViewHolder {
        protected TextView nameView;
        protected TextView priceView;
        protected TextView qtyView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated with no parent, so the root layout parameters of the row layout are not
            // applied.
            rowView = inflater.inflate(R.layout.nom_item, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.nameView = rowView.findViewById(R.id.tvName);
            viewHolder.priceView = rowView.findViewById(R.id.tvPrice);
            viewHolder.qtyView = rowView.findViewById(R.id.tvQty);
            // Later binds read the holder back from this tag instead of looking the views up
            // again.
            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.nameView.setText(items.get(position).productName);
        // price and quantity are turned into text with toString, so they must not be null.
        holder.priceView.setText(items.get(position).price.toString());
        holder.qtyView.setText(items.get(position).quantity.toString());
        return rowView;
    }

}
