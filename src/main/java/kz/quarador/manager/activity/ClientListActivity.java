/*
 * Shows a searchable list of clients from the app database and returns the tapped client to the
 * calling activity. Each edit in the search box stores the text in a static field and restarts
 * loader 0; the loader's background query reads that field, and onLoadFinished swaps the resulting
 * cursor into the adapter. A tap copies the row's id, name and full name into the result and
 * finishes. The database is opened in onCreate and released in onDestroy, and the loader depends
 * on it being open.
 */
package kz.quarador.manager.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import kz.quarador.manager.R;
import kz.quarador.manager.data.AmilDatabase;

public class ClientListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	AmilDatabase dataManager;
	private SimpleCursorAdapter cursorAdapter;
	EditText searchInput;
	/**
	 * Being static, it can be read from the static nested loader, and it outlives the activity, so
	 * the last search reappears in the box the next time the list is created.
	 */
	private static String searchText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.select_client));
		setContentView(R.layout.clients);

		ListView lvData = findViewById(R.id.listClient);
		searchInput = findViewById(R.id.inputSearch);
		// Restored before the TextWatcher is attached, so putting the old text back does not by
		// itself trigger a loader restart.
		searchInput.setText(searchText);

		dataManager = AmilDatabase.getInstance();
		dataManager.open();
		String[] fromColumns = {"name", "full_name", "address" };
		int[] toViews = {R.id.tvNameClient, R.id.tvFullName, R.id.tvAdress};
		// Starts with no cursor; rows appear only after the first load finishes. The query behind
		// it must return these three columns plus "_id", which CursorAdapter requires.
		cursorAdapter = new SimpleCursorAdapter(getApplicationContext(), R.layout.client_item, null, fromColumns, toViews, 0);
		lvData.setAdapter(cursorAdapter);

		final LoaderManager loaderManager = LoaderManager.getInstance(this);
		// initLoader reuses an existing loader 0 after a configuration change, or creates one
		// through onCreateLoader, which needs dataManager already opened.
		loaderManager.initLoader(0, null, this);

		searchInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchText = s.toString();
				// Every keystroke discards any load in progress and starts a new query that reads
				// the updated searchText.
				loaderManager.restartLoader(0, null, ClientListActivity.this);
			}

			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
		});

		lvData.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Cursor cursor = cursorAdapter.getCursor();
				// The cursor is null until the first load finishes; a tap then finishes without
				// setResult, so the caller receives RESULT_CANCELED and null data.
				if(cursor != null)
				{
					cursor.moveToPosition(position);
					Intent intent = new Intent();

					// The numeric row id is sent as a String extra, and callers read it with
					// getStringExtra.
					intent.putExtra("id", cursor.getString(cursor.getColumnIndex("_id")));
					intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
					intent.putExtra("full_name", cursor.getString(cursor.getColumnIndex("full_name")));

					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the open() call in onCreate.
		dataManager.release();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return new ClientCursorLoader(this, dataManager);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// The loader owns the cursors and closes them; swapCursor only replaces the cursor shown
		// and does not close the old one.
		cursorAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		cursorAdapter.swapCursor(null);
	}

	static class ClientCursorLoader extends CursorLoader
	{
		AmilDatabase dataManager;

		public ClientCursorLoader(Context context, AmilDatabase dataManager)
		{
			super(context);
			this.dataManager = dataManager;
		}

		@Override
		public Cursor loadInBackground()
		{
			// Runs on a background thread and uses whatever searchText holds when the load starts.
			return dataManager.searchClients(searchText);
		}
	}
}
