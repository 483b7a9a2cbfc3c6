/*
 * Lists stored documents of one type within a date range. A CursorLoader reads them from
 * AmilDatabase off the main thread. The footer shows their count and the sum of main_sum. The date
 * range and type live in static fields, which OrdersLoader reads at load time. setDocType reloads
 * at once; the two date setters need a later call to restartLoader. Tapping a row opens
 * DocumentActivity, and any result from it reloads the list. The context menu deletes a row unless
 * its state is 2. The database is opened in onViewCreated and released in onDestroyView.
 */
package kz.quarador.manager.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;

import androidx.loader.content.Loader;

import kz.quarador.manager.R;
import kz.quarador.manager.data.AmilDatabase;
import kz.quarador.manager.data.DocumentCursorAdapter;

public class OrderListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private DocumentCursorAdapter cursorAdapter;
	private AmilDatabase repository;
	private TextView footerView;

	/**
	 * Static, so the filter survives new instances of the fragment. The values are passed as they
	 * are, null included, to getDocumentsByTypeAndDate.
	 */
	private static Long filterFrom;
	private static Long filterTo;
	private static int docType = 0;

	public static OrderListFragment newInstance() {
		return new OrderListFragment();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent(getActivity(), DocumentActivity.class);
		i.putExtra("doc_id", (int) cursorAdapter.getItemId(position));
		// onActivityResult ignores the request code and reloads on any return.
		startActivityForResult(i, 1);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		repository = AmilDatabase.getInstance();
		// Paired with release() in onDestroyView.
		repository.open();
		// Starts with no cursor. Each column name maps, in order, to the view id at the same
		// index; onLoadFinished supplies the rows.
		cursorAdapter = new DocumentCursorAdapter(getActivity(), R.layout.doc_item, null,
				new String[] {
						"request_date",
						"name",
						"main_sum",
						"request_sum",
						"request_message" },
				new int[] { R.id.tvDate, R.id.tvClient, R.id.tvSum,
						R.id.tvReqSum, R.id.tvMessage });

		setListAdapter(cursorAdapter);
		// Loader id 0 is shared with restartLoader. initLoader reuses an existing loader rather
		// than querying again.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	public Long getFilterFrom() {
		return filterFrom;
	}

	public Long getFilterTo() {
		return filterTo;
	}

	public int getDocType() {
		return docType;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// For example, rows with main_sum 10.5 and 4 give a sum of 14.5. The footer then reads as
		// the orders label, ": 2; ", the sum label and ": 14.5". Any docType other than 0 picks
		// the refunds label instead.
		Float sum = 0f;

		if (cursor.moveToFirst()) {
			do {
				sum += cursor.getFloat(cursor.getColumnIndex("main_sum"));
			} while (cursor.moveToNext());
		}
		footerView.setText(new StringBuilder()
				.append(getString(docType == 0 ? R.string.orders : R.string.refunds))
				.append(": ").append(cursor.getCount())
				.append("; ").append(getString(R.string.sum)).append(": ")
				.append(Float.toString(sum)).toString());

		cursorAdapter.swapCursor(cursor);
	}

	/**
	 * Stores the value only; the list stays as it is until restartLoader runs.
	 */
	public void setFilterFrom(Long newValue) {
		filterFrom = newValue;
	}

	public void setFilterTo(Long newValue) {
		filterTo = newValue;
	}

	public void setDocType(int newValue) {
		docType = newValue;
		LoaderManager.getInstance(this).restartLoader(0, null, this);
	}

	public void restartLoader() {
		LoaderManager.getInstance(this).restartLoader(0, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(getListView());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		restartLoader();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		Cursor cursor = cursorAdapter.getCursor();
		// Moves the adapter's cursor to the long-pressed row so that its doc_state can be read.
		cursor.moveToPosition(info.position);

		// documents in state 2 cannot be deleted
		if (cursor.getInt(cursor.getColumnIndex("doc_state")) != 2) {
			repository.deleteDocument((int) cursorAdapter.getItemId(info.position));
			restartLoader();
		} else {
			Toast.makeText(getActivity(), getString(R.string.msg_cant_del_order), Toast.LENGTH_SHORT).show();
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Each new loader gets the open repository. Because the filters are read inside
		// loadInBackground, each restart uses their current values.
		return new OrdersLoader(getActivity(), repository);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				   Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list, null);

		footerView = view.findViewById(R.id.footer);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		repository.release();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(getString(R.string.select_action));

		menu.add(0, 0, 0, getString(R.string.menu_delete));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's hold on the cursor that the loader is about to close.
		cursorAdapter.swapCursor(null);
	}

	/**
	 * Static nested class, so it keeps no reference to the fragment; it reads the static filter
	 * fields directly.
	 */
	static class OrdersLoader extends CursorLoader {

		AmilDatabase repository;

		public OrdersLoader(Context context, AmilDatabase repository) {
			super(context);
			this.repository = repository;
		}

		@Override
		public Cursor loadInBackground() {
			return repository.getDocumentsByTypeAndDate(filterFrom, filterTo, docType);
		}
	}
}
