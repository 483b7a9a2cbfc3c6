/*
 * Shows and edits one shared ReturnDocument: its dates, organization, client, comment and, for
 * types other than 0, a return reason. onActivityCreated finds the views, fills them from the
 * document, and locks them when the state is 2. It also attaches click handlers. Each handler
 * opens a picker: a date dialog, an organization list, the client list activity or a text dialog.
 * Each picker writes its choice back through a document setter and then refreshes the matching
 * view. A chosen client comes back later through onActivityResult.
 */
package kz.quarador.manager.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import kz.quarador.manager.R;
import kz.quarador.manager.data.SimpleItemAdapter;
import kz.quarador.manager.utils.AppSettings;
import kz.quarador.manager.utils.DatePickerFragment;
import kz.quarador.manager.utils.ReturnDocument;

public class DocumentFragment extends Fragment {
	/**
	 * Static and shared. It must be assigned before onActivityCreated runs, since nothing here
	 * checks it for null.
	 */
	protected static ReturnDocument document;

	private DateFormat dateFormat;
	private TextView organizationView;
	private TextView clientView;
	private TextView requestDateView;
	private TextView commentView;

	private TextView returnReasonCaption;
	private Spinner returnReasonSpinner;

	/**
	 * Reads the static document on each call, so the date picker always opens on the latest stored
	 * date.
	 */
	private Date getRequestDate() {
		return document.requestDate;
	}

	/**
	 * Updates the document first and the label second, so both show the same date. It relies on
	 * dateFormat, which onActivityCreated sets.
	 */
	private void setRequestDate(Date date) {
		document.setRequestDate(date);
		requestDateView.setText(dateFormat.format(date));
	}

	/**
	 * Uses the parameter, not the static field. onActivityResult passes the static document, so in
	 * practice they match.
	 */
	public void showClient(ReturnDocument document) {
		clientView.setText(document.clientName);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Uses the short date format from the device's locale settings. Every later format call
		// depends on it being set here first.
		dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

		TextView dateView = getView().findViewById(R.id.txtDate);

		requestDateView = getView().findViewById(R.id.txtRequestDate);
		organizationView = getView().findViewById(R.id.txtOrganization);
		clientView = getView().findViewById(R.id.txtClient);

		returnReasonCaption = getView().findViewById(R.id.captionReturnReason);
		returnReasonSpinner = getView().findViewById(R.id.spinnerReturnReason);

		// document type 0 has no return reason
		if (document.type == 0) {
			returnReasonCaption.setVisibility(View.GONE);
			returnReasonSpinner.setVisibility(View.GONE);
		} else {
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, AppSettings.getReturnReasons());
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			returnReasonSpinner.setAdapter(spinnerAdapter);
			int returnReason = document.returnReason;
			// -1 means no reason has been chosen yet. Any other value is used as an index into
			// getReturnReasons(). A spinner reports the position it shows once it is laid out, so
			// the listener below stores only a change of that position.
			if (returnReason != -1) {
				returnReasonSpinner.setSelection(returnReason);
			}

			returnReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// Starts with the position that setSelection gave just above. For example, a
				// stored reason of 2 gives 2, so the first layout callback at position 2 writes
				// nothing. A later pick of 4 calls setReturnReason(4).
				private int shownPosition = returnReasonSpinner.getSelectedItemPosition();

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (position != shownPosition) {
						shownPosition = position;
						document.setReturnReason(position);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
			});
		}

		commentView = getView().findViewById(R.id.txtComment);

		// documents in state 2 are read-only
		if (document.state == 2) {
			organizationView.setEnabled(false);
			requestDateView.setEnabled(false);
			clientView.setEnabled(false);
			commentView.setEnabled(false);
			// This runs even when the spinner was hidden for type 0. The spinner is always found
			// above, so it is never null here.
			returnReasonSpinner.setEnabled(false);
		}

		setHasOptionsMenu(true);

		dateView.setText(dateFormat.format(document.docDate));
		requestDateView.setText(dateFormat.format(document.requestDate));
		organizationView.setText(document.getOrganizationName());
		clientView.setText(document.clientName);
		commentView.setText(document.description);
		requestDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getParentFragmentManager().beginTransaction();
				DatePickerFragment dialog = new DatePickerFragment();
				dialog.setupWithDate(getActivity(), getRequestDate(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month,	int day) {
						// DatePicker months start at 0, as GregorianCalendar months do, so the
						// month passes through unchanged. Picking 5 March gives month 2 and a time
						// of midnight local time.
						GregorianCalendar calendar = new GregorianCalendar(year,month, day);
						setRequestDate(calendar.getTime());
					}
				}).show(ft, "date_picker_dialog");
			}
		});

		organizationView.setOnClickListener(new View.OnClickListener() {
			private void selectOrganization(DialogInterface dialog, int which) {
				// which is the row position in SimpleItemAdapter. The setter's return value
				// becomes the label text.
				organizationView.setText(document.setOrganizationIndex(which));
			}

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
				// With no buttons and no way to cancel, the dialog closes only when the user picks
				// a row.
				builder.setTitle(getString(R.string.organization)).setCancelable(false);
				builder.setAdapter(new SimpleItemAdapter(getActivity(), document),
						(dialog, which) -> selectOrganization(dialog, which));
				builder.create().show();
			}

		});

		clientView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), ClientListActivity.class);
				// Request code 2 must match the case in onActivityResult.
				startActivityForResult(i, 2);
			}
		});

		commentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.comment_for_order));
				// The field is prefilled with the current comment. Only the OK button writes it
				// back; Cancel leaves the document as it was.
				final EditText input = new EditText(getActivity());
				input.setText(document.description);
				builder.setView(input);
				builder.setPositiveButton(getString(R.string.result_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						document.setDescription(input.getText().toString());
						commentView.setText(document.description);
					}
				});
				builder.setNegativeButton(getString(R.string.result_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A result with no data, such as a cancelled pick, changes nothing. resultCode is not
		// checked, so any result that carries data is applied.
		if (intent == null) {
			return;
		}

		switch (requestCode) {
		case 2:
			// The client list must return both "id" and "name" extras. Both are stored together
			// before the label is refreshed.
			document.setClient(intent.getStringExtra("id"),
					intent.getStringExtra("name"));
			showClient(document);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				   Bundle savedInstanceState) {
		return inflater.inflate(R.layout.doc_fragment, null);
	}
}
