/*
 * Shows a bottom-anchored dialog listing one customer's documents, with checkboxes for choosing
 * which ones to merge. Tapping a row flips the selected flag on that RowDocuments object in the
 * constructor's list, so the selection lives in those objects and not in the views. The button
 * joins the ids of the selected documents with ":::", passes the string to OnDialogDismissListener
 * and closes the dialog. show stretches the window to full width after the dialog is displayed.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_orders.RowDocuments;
import eu.evratix.kolektor.tools.DataHandler;

import java.util.List;

public class ControlDocumentSelectPopup extends Dialog {

	private static final String TAG = "docPopup";
	
	private Context context;
	private Toolbar toolbar;
	private ListView listView;
	private Button button;

	private CustomerDocumentsAdapter adapter;
	
	private SharedPreferences preferences;
	
	/**
	 * The adapter reads this list directly, so selection changes made here also show in the
	 * objects the caller passed in.
	 */
	private List<RowDocuments> documentsList;
	private String customer;

	private View view;

	private DataHandler dataHandler;

	private OnDialogDismissListener onDialogDismissListener;
	
	public ControlDocumentSelectPopup(@NonNull Context context, List<RowDocuments> rowDocumentsList, String customer) {
		super(context);
		this.context = context;
		this.documentsList = rowDocumentsList;
		this.customer = customer;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = layoutInflater.inflate(R.layout.control_documents_popup, null, false);
		setContentView(view);

		toolbar = view.findViewById(R.id.toolbar);
		button = view.findViewById(R.id.button_select_docs);
		listView = view.findViewById(R.id.customer_documents_list);
		
		TextView title = toolbar.findViewById(R.id.toolbar_title);
		// The title reads as the "select to merge" text, a colon and the customer name.
		String documentCustomer = context.getString(R.string.select_to_merge) + ": " + customer;
		title.setText(documentCustomer);
		
		dataHandler = new DataHandler();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		adapter = new CustomerDocumentsAdapter(context, documentsList);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// Toggles the flag on the data object and refreshes the adapter, so the checkbox redraws
		// from the flag; the checkbox is not read for selection.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RowDocuments rowDocuments = (RowDocuments) parent.getItemAtPosition(position);
				
				if(rowDocuments.isSelected())
					rowDocuments.setSelected(false);
				else
					rowDocuments.setSelected(true);
				
				adapter.notifyDataSetChanged();				
			}
		});

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener gets the result before the dialog closes, so it must be set before
				// the button is pressed.
				onDialogDismissListener.onDismiss(checkDocuments(documentsList));
				ControlDocumentSelectPopup.this.dismiss();
			}
		});		
	}

	@Override
	public void show() {
		// super.show() runs first so the window exists and the full-width, bottom-anchored
		// attributes are applied to it.
		super.show();

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(getWindow().getAttributes());

		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.BOTTOM;

		getWindow().setAttributes(params);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	/**
	 * Joins the ids of the selected rows in list order, with ":::" only between them. For example,
	 * documents 12 and 15 selected give "12:::15", and no selection gives an empty string.
	 */
	private String checkDocuments(List<RowDocuments> rowDocuments) {
		StringBuilder data = new StringBuilder();
		int count = 0;
		for(int i = 0; i < rowDocuments.size(); i++) {
			if(rowDocuments.get(i).isSelected()) {
				if(count > 0)
					data.append(":::");
				data.append(rowDocuments.get(i).getDocumentId());
				count++;
			}
		}
		return data.toString();
	}

	public void setOnDialogDismissListener(OnDialogDismissListener onDialogDismissListener) {
		this.onDialogDismissListener = onDialogDismissListener;
	}

	public interface OnDialogDismissListener {
		void onDismiss(String data);
	}
	
	/**
	 * Renders the shared document list and counts and reads items from its own reference, with
	 * each row's position as its id.
	 */
	private class CustomerDocumentsAdapter extends ArrayAdapter<RowDocuments> {
		
		private Context context;
		private List<RowDocuments> documents;
		
		private CustomerDocumentsAdapter(Context context, List<RowDocuments> items) {
			super(context, R.layout.control_documents_item, items);
			this.context = context;
			this.documents = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses the recycled row view and inflates a new one only when none is supplied.
			if (convertView == null) {
				final LayoutInflater layoutInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.control_documents_item, null, false);
			}

			RowDocuments rowDocuments = getItem(position);

			TextView inputDocumentId = convertView.findViewById(R.id.inputDocumentId);
			TextView inputNumber = convertView.findViewById(R.id.input_number);
			TextView inputDateReceive = convertView.findViewById(R.id.input_date2);
			TextView inputForeignNumber = convertView.findViewById(R.id.input_foreign_number);
			TextView inputDateSend = convertView.findViewById(R.id.input_date);
			TextView inputNotes = convertView.findViewById(R.id.input_notes);
			CheckBox checkBox = convertView.findViewById(R.id.document_checkbox);

			// An empty foreign number leaves the field blank; otherwise it is shown with a "# "
			// prefix.
			if (rowDocuments.getForeignNumber().equals("") && rowDocuments.getForeignNumber().isEmpty())
				inputForeignNumber.setText("");
			else {
				String sText = "# " + rowDocuments.getForeignNumber();
				inputForeignNumber.setText(sText);
			}

			// With the "completion_date" preference on, both dates show with their own icons;
			// otherwise only the document date shows and the second field and its icon are
			// cleared.
			if(preferences.getBoolean("completion_date", false)) {
				inputDateSend.setText(rowDocuments.getDateDue());
				inputDateReceive.setText(rowDocuments.getDate());
				inputDateSend.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_departure_date, 0,0,0);
				inputDateReceive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calendar_date, 0,0,0);
			}
			else {
				inputDateSend.setText(rowDocuments.getDate());
				inputDateReceive.setText("");
				inputDateSend.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calendar_date, 0,0,0);
				inputDateReceive.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			}

			inputDocumentId.setText(rowDocuments.getDocumentId());
			inputNumber.setText(rowDocuments.getNumber());

			inputNotes.setText(rowDocuments.getNotes());
			
			// The checkbox follows the row's selected flag each time the view is bound, so
			// recycled views do not keep an old state.
			if(rowDocuments.isSelected())
				checkBox.setChecked(true);
			else
				checkBox.setChecked(false);

			// Empty notes collapse the notes view so the row takes no space for them.
			if (rowDocuments.getNotes().equals("") && rowDocuments.getNotes().isEmpty())
				inputNotes.setVisibility(View.GONE);
			else
				inputNotes.setVisibility(View.VISIBLE);

			return convertView;
		}
		
		
		@NonNull
		@Override
		public RowDocuments getItem(int position) {
			return documents.get(position);
		}

		@Override
		public int getCount() {
			return documents.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}	
}
