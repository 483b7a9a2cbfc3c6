package kz.quarador.manager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import kz.quarador.manager.R;
import kz.quarador.manager.data.ProductArrayAdapter;
import kz.quarador.manager.utils.ReturnDocument;

public class ItemListFragment extends ListFragment {
	/**
	 * Static and shared with other fragments; it must be assigned before onActivityCreated runs,
	 * because it and every handler here read it without a null check.
	 */
	protected static ReturnDocument document;
	private ProductArrayAdapter adapter;
	private TextView footer;

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// documents in state 2 are read-only
		if (document.state != 2) {
			openEditor(position);
		}
	}

	public void refresh() {
		adapter.notifyDataSetChanged();
		footer.setText(Float.toString(document.getTotal()));
	}

	public void openEditor(int index) {
		Intent i = new Intent(getActivity(), InputActivity.class);
		ReturnDocument.ReturnLine line = document.getLine(index);
		i.putExtra("doc_type", document.type);
		i.putExtra("id", line.productId);
		i.putExtra("name", line.productName);
		i.putExtra("price", line.price);
		i.putExtra("qty", line.quantity);
		i.putExtra("return_reason", line.returnReason);
		// Request code 3 must match the case in onActivityResult, which writes the edited qty and
		// return reason back to the line with the same id.
		startActivityForResult(i, 3);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		footer = getView().findViewById(R.id.footer);

		if (document.state != 2) {
			registerForContextMenu(getListView());
		}

		adapter = new ProductArrayAdapter(getActivity(), document.getLines());
		footer.setText(Float.toString(document.getTotal()));
		setListAdapter(adapter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A null intent means the editor returned nothing, so the document is left unchanged. The
		// result code is not checked.
		if (intent == null)
		 {
			return;
		}

		switch (requestCode) {
		case 3:
			// Missing extras fall back to qty 0 and return reason 0.
			document.updateLine(intent.getStringExtra("id"),
					intent.getFloatExtra("qty", 0f),
					intent.getIntExtra("return_reason", 0));
			refresh();
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		int index = info.position;

		switch (item.getItemId()) {
		case 0:
			document.removeLine(index);
			adapter.notifyDataSetChanged();
			break;

		case 1:
			openEditor(index);
			break;

		default:
			break;
		}

		// This runs for both actions. After an edit the sum changes only later, when
		// onActivityResult calls refresh.
		footer.setText(Float.toString(document.getTotal()));
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				   Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list, null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(getString(R.string.select_action));

		// Item ids 1 and 0 must stay in step with the cases in onContextItemSelected.
		menu.add(0, 1, 0, getString(R.string.count));
		menu.add(0, 0, 0, getString(R.string.menu_delete));
	}
}
