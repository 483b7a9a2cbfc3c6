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

import androidx.fragment.app.z;

import b.l.b.c_2;

import kz.quarador.manager.R;
import kz.quarador.manager.data.AppDatabase;
import kz.quarador.manager.data.DocumentCursorAdapter;

public class OrderListFragment extends z implements b.l.a.a_2.a_3<Cursor> {
	private DocumentCursorAdapter cursorAdapter;
	private AppDatabase repository;
	private TextView footerView;

	/**
	 * These are static, so they are shared by all instances. OrdersLoader reads them at load time,
	 * so a change takes effect on the next load. setFilterFrom and setFilterTo do not trigger a
	 * load by themselves; call restartLoader afterwards.
	 */
	private static Long filterFrom;
	private static Long filterTo;
	private static int docType = 0;

	public static OrderListFragment newInstance() {
		return new OrderListFragment();
	}

	@Override
	public void A1(ListView l, View v, int position, long id) {
		super.A1(l, v, position, id);
		Intent i = new Intent(j(), DocumentActivity.class);
		// Row ids are narrowed to int here; "doc_id" is sent as an int extra.
		i.putExtra("doc_id", (int) cursorAdapter.getItemId(position));
		v1(i, 1);
	}

	@Override
	public void F0(View view, Bundle savedInstanceState) {
		super.F0(view, savedInstanceState);
		repository = AppDatabase.getInstance();
		// Paired with release() in l0.
		repository.open();
		cursorAdapter = new DocumentCursorAdapter(j(), R.layout.doc_item, null,
				new String[] {
						"request_date",
						"name",
						"main_sum",
						"request_sum",
						"request_message" },
				new int[] { R.id.tvDate, R.id.tvClient, R.id.tvSum,
						R.id.tvReqSum, R.id.tvMessage });

		B1(cursorAdapter);
		b.l.a.a_2.b(this).c(0, null, this);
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
	public void e(c_2<Cursor> loader, Cursor cursor) {
		// With rows of 10.5 and 4.5 in main_sum, the footer shows a count of 2 and a sum of 15.0.
		// An empty cursor gives 0 and 0.0.
		Float sum = 0f;

		if (cursor.moveToFirst()) {
			do {
				sum += cursor.getFloat(cursor.getColumnIndex("main_sum"));
			} while (cursor.moveToNext());
		}
		footerView.setText(new StringBuilder()
				.append(L(docType == 0 ? R.string.orders : R.string.refunds))
				.append(": ").append(String.valueOf(cursor.getCount()))
				.append("; ").append(L(R.string.sum)).append(": ")
				.append(Float.toString(sum)).toString());

		cursorAdapter.swapCursor(cursor);
	}

	public void setFilterFrom(Long newValue) {
		filterFrom = newValue;
	}

	public void setFilterTo(Long newValue) {
		filterTo = newValue;
	}

	public void setDocType(int newValue) {
		docType = newValue;
		// Unlike the filter setters, this reloads at once.
		b.l.a.a_2.b(this).e(0, null, this);
	}

	public void restartLoader() {
		b.l.a.a_2.b(this).e(0, null, this);
	}

	@Override
	public void a0(Bundle savedInstanceState) {
		super.a0(savedInstanceState);
		e1(z1());
	}

	@Override
	public void b0(int requestCode, int resultCode, Intent intent) {
		// Reloads after any return, whatever the result code and even with a null intent.
		restartLoader();
	}

	@Override
	public boolean f0(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		Cursor cursor = cursorAdapter.getCursor();
		// Delete is the only context item, so the item id is not checked.
		cursor.moveToPosition(info.position);

		// documents in state 2 cannot be deleted
		if (cursor.getInt(cursor.getColumnIndex("doc_state")) != 2) {
			repository.deleteDocument((int) cursorAdapter.getItemId(info.position));
			restartLoader();
		} else {
			Toast.makeText(j(), L(R.string.msg_cant_del_order), Toast.LENGTH_SHORT).show();
		}

		return super.f0(item);
	}

	@Override
	public void g0(Bundle savedInstanceState) {
		super.g0(savedInstanceState);
		s1(true);
	}

	@Override
	public c_2<Cursor> h(int id, Bundle bundle) {
		OrdersLoader loader = new OrdersLoader(j(), repository);
		return loader;
	}

	@Override
	public View k0(LayoutInflater inflater, ViewGroup container,
				   Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list, null);

		footerView = (TextView) view.findViewById(R.id.footer);

		return view;
	}

	@Override
	public void l0() {
		super.l0();
		repository.release();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(L(R.string.select_action));

		menu.add(0, 0, 0, L(R.string.menu_delete));
	}

	@Override
	public void q(c_2<Cursor> loader) {
		cursorAdapter.swapCursor(null);
	}

	static class OrdersLoader extends b.l.b.b_2 {

		AppDatabase repository;

		public OrdersLoader(Context context, AppDatabase repository) {
			super(context);
			this.repository = repository;
		}

		@Override
		public Cursor D() {
			// filterFrom and filterTo may still be null if never set.
			return repository.getDocumentsByTypeAndDate(filterFrom, filterTo, docType);
		}
	}
}
