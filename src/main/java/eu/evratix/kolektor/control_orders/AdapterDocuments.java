/*
 * Turns an array of RowDocuments into rows for a list view, where each visible row shows a
 * document's id, number, dates, recipient, notes and address. getView builds a new row on every
 * call and reads the app's default shared preferences each time to decide which dates, which
 * recipient field and whether the address are shown. getItem and getCount read the same array
 * passed to the constructor, so positions line up one to one with its elements.
 */
package eu.evratix.kolektor.control_orders;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.evratix.kolektor.R;

public class AdapterDocuments extends ArrayAdapter<RowDocuments> {

    private Context context;
	private RowDocuments[] data;
	private SharedPreferences myPreferences;

	public AdapterDocuments(Context context, RowDocuments[] data) {
		super(context, R.layout.list_control_documents, data);
		this.context = context;
		this.data = data;
		myPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position indexes the array directly, so it must be below data.length, the value
		// getCount reports.
		RowDocuments objectItem = data[position];
		// Rows whose visibility flag equals View.VISIBLE get an inflated empty layout in place of
		// the document row; any other value draws the full row.
		if (objectItem.getVisibility() == View.VISIBLE) {
			LayoutInflater inflater = LayoutInflater.from(context);
			return inflater.inflate(R.layout.empty_layout, parent, false);
		} else {
			// This cast requires the adapter's context to be an Activity, otherwise a
			// ClassCastException is thrown here.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			// convertView is not reused, so every call inflates a new row view.
			View listViewItem = inflater.inflate(R.layout.list_control_documents, parent, false);
			TextView documentId = (TextView) listViewItem.findViewById(R.id.input_document_id);
			TextView date = (TextView) listViewItem.findViewById(R.id.input_date);
			TextView date2 = (TextView) listViewItem.findViewById(R.id.input_date2);
			TextView number = (TextView) listViewItem.findViewById(R.id.input_number);
			TextView additionalNumber = (TextView) listViewItem.findViewById(R.id.additional_input_number);
			TextView recipient = (TextView) listViewItem.findViewById(R.id.input_recipient);
			TextView foreignNumber = (TextView) listViewItem.findViewById(R.id.input_foreign_number);
			TextView notes = (TextView) listViewItem.findViewById(R.id.input_notes);
			TextView address = (TextView) listViewItem.findViewById(R.id.input_address);
			String notesText = objectItem.getNotes();
			String foreignNumberText = "";
			// The foreign number is shown with a prefix, so "A12" appears as "# A12";
			// getForeignNumber must not return null because equals is called on it.
			if (!objectItem.getForeignNumber().equals("") && !objectItem.getForeignNumber().isEmpty()) {
				foreignNumberText = "# " + objectItem.getForeignNumber();
				foreignNumber.setVisibility(View.VISIBLE);
			} else {
				foreignNumber.setVisibility(View.GONE);
			}
			int save = objectItem.getSaved();
			boolean merge = objectItem.isMerging();
			foreignNumber.setText(foreignNumberText);
			documentId.setText(objectItem.getDocumentId());
			number.setText(objectItem.getNumber());
            // With "completion_date" on, the first field shows the due date and the second the
            // document date; when it is off (the default), only the document date is shown and the
            // second field and its icon are cleared.
            if (myPreferences.getBoolean("completion_date", false)) {
                date.setText(objectItem.getDateDue());
                date2.setText(objectItem.getDate());
				date.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_departure_date, 0, 0, 0);
				date2.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_calendar_date, 0, 0, 0);
            } else {
                date.setText(objectItem.getDate());
                date2.setText("");
				date.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_calendar_date, 0, 0, 0);
				date2.setCompoundDrawablesWithIntrinsicBounds (0, 0, 0, 0);
            }
            // A "display_customer" value of 0 (the default) shows getRecipient(); any other value
            // shows getRecipientName().
            switch (myPreferences.getInt("display_customer", 0)) {
                case 0:
                    recipient.setText(objectItem.getRecipient());
                    break;
                default:
                    recipient.setText(objectItem.getRecipientName());
                    break;
            }
			// Only a saved value of exactly 1 puts the download icon to the right of the number.
			if (save == 1) {
				number.setCompoundDrawablesWithIntrinsicBounds (0, 0, R.drawable.ic_download, 0);
			} else {
				number.setCompoundDrawablesWithIntrinsicBounds (0, 0, 0, 0);
			}
			if (merge) {
				additionalNumber.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_link_16dp, 0, 0, 0);
			} else {
				additionalNumber.setCompoundDrawablesWithIntrinsicBounds (0, 0, 0, 0);
			}
			// Empty notes set the view to GONE so it takes no space in the row.
			if (notesText.equals("") && notesText.isEmpty()) {
				notes.setText("");
				notes.setVisibility(View.GONE);
			} else {
				notes.setText(notesText);
				notes.setVisibility(View.VISIBLE);
			}
			// "del_address" defaults to true, so the address appears unless turned off, and then
			// only when the location is non-empty.
			if (myPreferences.getBoolean("del_address", true)) {
				if (!objectItem.getLocation().isEmpty() && !objectItem.getLocation().equals("")) {
					address.setText(objectItem.getLocation());
					address.setVisibility(View.VISIBLE);
				} else {
					address.setVisibility(View.GONE);
				}
			} else {
				address.setVisibility(View.GONE);
			}
			return listViewItem;
		}
	}

    @Override
	public RowDocuments getItem(int position) {
		return data[position];
	}

	@Override
	public int getCount() {
		// The count includes rows that render as the empty layout.
		return  data.length;
	}
}
