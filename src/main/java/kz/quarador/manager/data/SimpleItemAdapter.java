package kz.quarador.manager.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import kz.quarador.manager.utils.ReturnDocument;

/**
 * Lists the document's organizations as name over code; the list is the document's own.
 */
public class SimpleItemAdapter extends ArrayAdapter<ReturnDocument.Organization> {

    public SimpleItemAdapter(Context context, ReturnDocument doc) {
        super(context, android.R.layout.simple_list_item_2, doc.organizations);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ReturnDocument.Organization org = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflated only when no recycled view is passed in.
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, null);
        }
        // Lookup view for data population
        TextView tvName = convertView.findViewById(android.R.id.text1);
        TextView tvCode = convertView.findViewById(android.R.id.text2);
        // Populate the data into the template view using the data object
        tvName.setText(org.name);
        // The code goes in the second line of the two-line layout.
        tvCode.setText(org.code);
        // Return the completed view to render on screen
        return convertView;
    }
}
