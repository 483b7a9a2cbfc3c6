/*
 * Lets the user browse the product group tree, search by name and pick quantities into the static
 * cart, which the caller must set before starting this screen. One cursor loader with id 0 queries
 * AmilDatabase using the static parentId, searchText, cart.clientId and inStockOnly, and every
 * navigation, search or filter change restarts it. Tapping a group pushes its id on groupStack and
 * the Prev button pops it; tapping a product opens InputActivity with request code 3, and its
 * result adds or updates the cart line, then refreshes the list and total. The static fields
 * outlive the activity, so the group, search text and list position are restored the next time it
 * opens.
 */
package kz.quarador.manager.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import kz.quarador.manager.R;
import kz.quarador.manager.data.AmilDatabase;
import kz.quarador.manager.data.ProductCursorAdapter;
import kz.quarador.manager.utils.ReturnDocument;

/**
 * Класс работы с номенклатурой (дерево, поиск, ввод заказа)
 */
public class ProductListActivity
		extends AppCompatActivity
		// загрузчик данных из внутренней базы данных
		implements LoaderManager.LoaderCallbacks<Cursor> {
	// адаптер списка номенклатуры
	private ProductCursorAdapter adapter;
	// список номенклатуры
	private ListView listView;
	// навигатор дерева групп
	private Button prevButton;
	// поле поиска
	EditText searchInput;
	// поле под список номенклатуры
	private TextView footerView;
	// таблица базы данных для загрузки списка номенклатуры
	AmilDatabase repository;

	// текущая выбранная группа/строка номенклатуры
	private static String parentId;
	// стэк открытых групп номенклатуры
	private static ArrayList<String> groupStack = null;
	// значение для поиска номенклатуры
	private static String searchText;
	// позиция выбранной строки номенклатуры
	private static int listPosition;
	// признак "только в наличии"
	private static int inStockOnly;

	// корзина приходов/расходов
	protected static ReturnDocument cart;

	/**
	 * The cursor is swapped first, then the last tapped row is selected again so the list does not
	 * jump to the top after a reload.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader,
												  Cursor data) {
		adapter.swapCursor(data);
		listView.setSelection(listPosition);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id,
																		  Bundle args) {
		// The loader reads the static filters when it runs, not when it is created.
		return new ProductCursorLoader(this, repository);
	}

	/**
	 * Окно ввода количества номенклатуры из списка
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); // Always call the superclass method
		// A result without data, such as a cancel, changes nothing.
		if (data == null)
			return;
		if (requestCode == 3) {
			String id = data.getStringExtra("id");
			Float qty = data.getFloatExtra("qty", 0);
			int return_reason = data.getIntExtra("return_reason", 0);
			// A product missing from the cart gets a new marked line; an existing line keeps its
			// name and price and only takes the new quantity and reason.
			ReturnDocument.ReturnLine line = cart.findLineByProduct(id);
			if (line == null) {
				// добавляем новую строку в корзину
				cart.addLineAndMark(id, data.getStringExtra("name"), data.getFloatExtra("price", 0), qty, return_reason, true);
			} else {
				line.quantity = qty;
				line.returnReason = return_reason;
			}
			adapter.notifyDataSetChanged();
			// The footer shows the cart total after every change.
			footerView.setText(Float.toString(cart.getTotal()));
		}
	}

	/**
	 * Очистка поля поиска номенклатуры
	 * и перезапуск загрузчика строк
	 * @param v
	 */
	public void onClearSearchClick(View v) {
		searchInput.setText("");
		// setText("") fires onTextChanged, which returns early on empty text without reloading, so
		// this explicit restart is what refreshes the list.
		searchText = "";
		LoaderManager.getInstance(this).restartLoader(0, null, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.select_nomenklatura));
		// The in-stock filter is reset on every create, while the menu check state comes from the
		// menu resource.
		inStockOnly = 0;
		setContentView(R.layout.products);
		searchInput = findViewById(R.id.inputSearchProduct);
		footerView = findViewById(R.id.footer);
		footerView.setText(Float.toString(cart.getTotal()));
		// Set before the text watcher is attached, so restoring the old search does not trigger
		// it.
		searchInput.setText(ProductListActivity.searchText);
		prevButton = findViewById(R.id.btnPrev);
		prevButton.setEnabled(false);
		listView = findViewById(R.id.listNom);
		// сохраняем стэк каталогов для навигации
		if (groupStack != null) {
			// A size above 1 means a subgroup was open, so its id from the top of the stack is
			// reused and Prev is enabled.
			if (groupStack.size() > 1) {
				parentId = groupStack.get(groupStack.size() - 1);
				prevButton.setEnabled(true);
			}
		} else {
			// On first use the stack starts at the root "0", which Prev never removes.
			parentId = "0";
			groupStack = new ArrayList<String>();
			groupStack.add(parentId);
		}
		// список номенклатуры
		repository = AmilDatabase.getInstance();
		// Opened for the loader and released in onDestroy.
		repository.open();
		adapter = new ProductCursorAdapter(
				getApplicationContext(),
				R.layout.nom_item_list,
				null,
				new String[]{"name", "price", "qty", "history"},
				new int[]{R.id.tvName, R.id.tvPrice, R.id.tvQty, R.id.tvHistory}
				, cart.getLines());
		listView.setAdapter(adapter);
		LoaderManager.getInstance(this).initLoader(0, null, this);
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable pS) {
			}

			@Override
			public void beforeTextChanged(CharSequence pS, int pStart, int pCount, int pAfter) {
			}

			@Override
			public void onTextChanged(CharSequence pS, int pStart, int pBefore, int pCount) {
				// Each edit stores the text for the loader; empty text returns without reloading.
				ProductListActivity.searchText = pS.toString();
				if (ProductListActivity.searchText.equals(""))
					return;
				Cursor c = adapter.getCursor();
				if (c == null)
					return;
				// Selects the first row whose name starts with the typed text, ignoring case, so
				// "mil" matches "Milk"; the loader is then restarted with the new text either way.
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					String name = c.getString(c.getColumnIndex("name"));
					if (name.length() >= ProductListActivity.searchText.length() &&
							name.substring(0, ProductListActivity.searchText.length()).compareToIgnoreCase(ProductListActivity.searchText) == 0) {
						// ищем строку по первым буквам
						listView.setSelection(c.getPosition());
						break;
					}
				}
				LoaderManager.getInstance(ProductListActivity.this).restartLoader(0, null, ProductListActivity.this);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
									View view,
									int position,
									long id) {
				Cursor cursor = adapter.getCursor();
				if (cursor == null)
					return;
				cursor.moveToPosition(position);
				if (cursor.getInt(cursor.getColumnIndex("is_group")) > 0) {
					// перемещение по дереву групп номенклатуры
					parentId = cursor.getString(cursor.getColumnIndex("_id"));
					// The opened group is pushed so Prev can return to its parent.
					groupStack.add(parentId);
					LoaderManager.getInstance(ProductListActivity.this).restartLoader(0, null, ProductListActivity.this);
					prevButton.setEnabled(true);
				} else {
					// ввод номенклатуры
					Intent intent = new Intent(ProductListActivity.this, InputActivity.class);
					intent.putExtra("doc_type", cart.type);
					String nomenklaturaId = cursor.getString(cursor.getColumnIndex("_id"));
					intent.putExtra("id", nomenklaturaId);
					intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
					intent.putExtra("price", cursor.getFloat(cursor.getColumnIndex("price")));
					ReturnDocument.ReturnLine l = cart.findLineByProduct(nomenklaturaId);
					// The input screen starts from the cart's current quantity and reason, or 0
					// when the product is not in the cart.
					intent.putExtra("qty", l == null ? 0.0F : l.quantity.floatValue());
					intent.putExtra("return_reason", l == null ? 0 : l.returnReason);
					// Saved so onLoadFinished can return to this row after the reload.
					ProductListActivity.listPosition = position;
					startActivityForResult(intent, 3);
				}
			}
		});
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// кнопка возврата на предыдущий уровень
				groupStack.remove(groupStack.size() - 1);
				// Prev is disabled once only the root is left, so the stack never empties.
				if (groupStack.size() == 1) {
					prevButton.setEnabled(false);
				}
				parentId = groupStack.get(groupStack.size() - 1);
				LoaderManager.getInstance(ProductListActivity.this).restartLoader(0, null, ProductListActivity.this);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.product, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		repository.release();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// переключение меню выбора позиции из корзины или номенклатуры
		item.setChecked(!item.isChecked());
		if (item.isChecked()) {
			inStockOnly = 1;
		} else {
			inStockOnly = 0;
		}
		LoaderManager.getInstance(this).restartLoader(0, null, this);
		return true;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * Загрузчик данных для списка номенклатуры
	 */
	static class ProductCursorLoader
			extends CursorLoader {
		AmilDatabase repository;

		public ProductCursorLoader(Context context, AmilDatabase repository) {
			super(context);
			this.repository = repository;
		}

		@Override
		public Cursor loadInBackground() {
			// Runs on a background thread and reads the static fields of ProductListActivity,
			// including cart.clientId.
			return repository.getProductsForClient(ProductListActivity.parentId, ProductListActivity.searchText, ProductListActivity.cart.clientId, ProductListActivity.inStockOnly);
		}
	}
}
