/*
 * Edits one order or refund document in two tabs, a header and a product list, and decides on exit
 * whether to save it. The document lives in a static field, so it survives activity recreation;
 * onCreate loads it by id or builds a new one only when that field is null, then gives the same
 * object to both fragments and to the product picker. Request 1 returns from the product picker
 * and request 2 carries a chosen client. Back either drops a state-2 document or opens dialog 1,
 * which asks whether to save, lets the user pick a status, validates and saves. Every path that
 * finishes first sets the field to null, so the next opening starts fresh.
 */
package kz.quarador.manager.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.sql.Date;

import kz.quarador.manager.R;
import kz.quarador.manager.utils.ReturnDocument;
import kz.quarador.manager.utils.TabsPagerAdapter;

public class DocumentActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener
{
	private Context context;
	private FloatingActionButton addButton;
	private int currentTab;
	private DocumentFragment headerFragment;
	private ItemListFragment productsFragment;
	private static ReturnDocument currentDocument;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// The list is refreshed whatever the result code, because the picker was handed this
			// same document through ProductListActivity.cart.
			case 1: productsFragment.refresh(); break;
			case 2:
				// no data when the selection was cancelled
				if (data != null)
				{
					currentDocument.setClient(data.getStringExtra("id"), data.getStringExtra("name"));
					headerFragment.showClient(currentDocument);
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.document_activity);

		TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager(), this);
		final ViewPager pager = findViewById(R.id.view_pager);

		adapter.addFragment(headerFragment = new DocumentFragment(), "Шапка");
		adapter.addFragment(productsFragment = new ItemListFragment(), "Товары");

		pager.setAdapter(adapter);

		TabLayout tabLayout = findViewById(R.id.doc_tabs);
		tabLayout.setupWithViewPager(pager);

		pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		tabLayout.addOnTabSelectedListener(this);

		TextView tvDocNumber = findViewById(R.id.title);

		Bundle data = getIntent().getExtras();
		// getExtras() must not be null. A missing doc_id reads as 0 and is treated as an existing
		// id; only -1 means a new document.
		int docId = data.getInt("doc_id");
		// After rotation the held document is kept as it is and not reloaded, so unsaved edits
		// survive.
		if(currentDocument == null)
			if (docId != -1)
			{
				currentDocument = new ReturnDocument().loadById(docId);
			}
			else
			{
				currentDocument = new ReturnDocument();
				currentDocument.type = getIntent().getExtras().getInt("doc_type");
				currentDocument.docDate = new Date(System.currentTimeMillis());
				// The request date defaults to one day after the document date: 1000*60*60*24 =
				// 86,400,000 ms, which still fits in an int.
				currentDocument.requestDate = new Date(currentDocument.docDate.getTime() + (1000 * 60 * 60 * 24));
			}

		// The title is set on every creation, a recreated activity's too.
		if (docId != -1)
			tvDocNumber.setText(getResources().getString(currentDocument.type == 0 ? R.string.order : R.string.refund) + " " + docId);
		else
			tvDocNumber.setText(currentDocument.type == 0 ? R.string.order_new : R.string.refund_new);

		// Done on every creation, once the document is settled, so both fragments and the product
		// picker work on this one object.
		DocumentFragment.document = currentDocument;
		ItemListFragment.document = currentDocument;
		ProductListActivity.cart = currentDocument;

		// Must be assigned before the tab is selected below, because selecting fires
		// onTabSelected, which uses addButton.
		addButton = findViewById(R.id.fab_doc);
		if(savedInstanceState != null)
		{
			currentTab = savedInstanceState.getInt("curDocTab", 0);
			((TabLayout) findViewById(R.id.doc_tabs)).getTabAt(currentTab).select();
			if(currentTab == 0)
				addButton.hide();
			else if(currentTab == 1)
				addButton.show();
		}

		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(DocumentActivity.this, ProductListActivity.class);
				// The result comes back to onActivityResult as request 1.
				startActivityForResult(intent,1);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		super.onCreateDialog(id);
		switch (id)
		{
			case 1 :
				// An unmodified document is dropped without a prompt. Returning null means no
				// dialog is shown.
				if(!currentDocument.isModified())
				{
					currentDocument = null;
					finish();
					return null;
				}

				return new AlertDialog.Builder(this)
				.setTitle(android.R.string.dialog_alert_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.msg_QuerySaveDocument)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The chosen index becomes the document's state, so order_statuses must
						// line up with the state values; state 2 is the one onKeyDown closes
						// without asking.
						String[] orderStatuses = getResources().getStringArray(R.array.order_statuses);

						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.order_status);
						builder.setItems(orderStatuses, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int item)
							{
								// validate returns a string resource id; anything other than
								// result_ok is shown as the message and nothing is saved.
								int validateResult = currentDocument.validate(item);
								if(validateResult != R.string.result_ok)
								{
									Toast.makeText(DocumentActivity.this, validateResult, Toast.LENGTH_SHORT).show();
									return;
								}

								// The state is set before save so that it is stored. If save
								// fails, the new state stays on the document.
								currentDocument.state = item;
								if(!currentDocument.save())
								{
									Toast.makeText(DocumentActivity.this, R.string.error_save_order, Toast.LENGTH_SHORT).show();
									// The activity stays open with the unsaved document, so
									// the user can save again.
									return;
								}

								currentDocument = null;
								finish();
							}
						});
						builder.create().show();
					}})
				.setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					// Declining discards every change to the document.
					public void onClick(DialogInterface dialog, int whichButton)
					{
						currentDocument = null;
						finish();
					}
				})
				.create();
		}
		return null;
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab)
	{
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab)
	{
		currentTab = tab.getPosition();
		// Tab 0 is the header and hides the add-product button; tab 1 is the product list and
		// shows it.
		switch (currentTab)
		{
			case 0 : addButton.hide(); break;
			case 1 : addButton.show(); break;
		}
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab)
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// onCreate reads this back to reselect the tab after recreation.
		outState.putInt("curDocTab", currentTab);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
		{
			// A state-2 document closes without a prompt; any other state goes through the save
			// dialog. Returning true consumes Back, so the default finish does not run.
			if(currentDocument.state == 2)
			{
				currentDocument = null;
				finish();
			}
			else
				this.showDialog(1);
			return true;
		}
		return false;
	}
}
