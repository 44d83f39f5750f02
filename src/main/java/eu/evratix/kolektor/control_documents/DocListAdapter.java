/*
 * Fills a list of control documents from a DocItem array. Each visible document becomes a
 * list_control_documents row, and each document with visibility 0 becomes an empty layout. getView
 * builds a new row view on every call and fills its text views, hiding optional fields when they
 * are empty and choosing the recipient field from shared preferences. getItem and getCount read
 * the same array passed to the constructor.
 */
package eu.evratix.kolektor.control_documents;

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
import eu.evratix.kolektor.tools.DataHandler;

public class DocListAdapter extends ArrayAdapter<DocItem> {
    private static final String TAG = "ListDocAdapter";

    private Context context;
    private DocItem[] data;
    private SharedPreferences preferences;

    public DocListAdapter(Context context, DocItem[] data) {
        super(context, R.layout.list_control_documents, data);

        this.context = context;
        this.data = data;

        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;

        DocItem row2 = data[position];
        // Visibility 0 marks a document to hide; it still takes a position but shows the empty
        // layout.
        if (row2.getVisibility() == 0) {
            row = LayoutInflater.from(context).inflate(R.layout.empty_layout, parent, false);
        } else {
            DocItem documentData = data[position];
            // The context must be an Activity here, since its layout inflater is taken through a
            // cast.
            LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
            row = layoutInflater.inflate(R.layout.list_control_documents, parent, false);

            TextView inputDocumentId = (TextView) row.findViewById(R.id.input_document_id);
            TextView inputDate = (TextView) row.findViewById(R.id.input_date);
            TextView inputDate2 = (TextView) row.findViewById(R.id.input_date2);
            TextView inputNumber = (TextView) row.findViewById(R.id.input_number);
            TextView inputNumberAdditional = (TextView) row.findViewById(R.id.additional_input_number);
            TextView inputRecipient = (TextView) row.findViewById(R.id.input_recipient);
            TextView inputOrderNumber = (TextView) row.findViewById(R.id.input_foreign_number);
            TextView inputNotes = (TextView) row.findViewById(R.id.input_notes);
            TextView inputAddress = (TextView) row.findViewById(R.id.input_address);
            // Stays empty when the document has no foreign number.
            String foreignNumber = "";

            String notes;
            notes = documentData.getNotes();

            // Saved
            int saved = documentData.getSaved();
            // Saved documents (flag 1) show a download icon to the right of the number; other
            // documents show none.
            if (saved == 1) {
                inputNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_download, 0);
            } else {
                inputNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // Foreign number
            if (documentData.getForeignNumber().equals("") && documentData.getForeignNumber().isEmpty()) {
                inputOrderNumber.setVisibility(View.GONE);
            } else {
                // A foreign number such as 123 is shown as "# 123".
                foreignNumber = "# " + documentData.getForeignNumber();
                inputOrderNumber.setVisibility(View.VISIBLE);
            }
            inputOrderNumber.setText(foreignNumber);


            inputDocumentId.setText(documentData.getDocumentId());
            inputNumber.setText(documentData.getNumber());

            inputDate.setText(documentData.getDate());
            inputDate2.setText("");

            // A control_doc_display_customer value of 0 (the default) shows the recipient value;
            // any other value shows the recipient name.
            if (preferences.getInt("control_doc_display_customer", 0) == 0) {
                inputRecipient.setText(documentData.getRecipient());
            } else {
                inputRecipient.setText(documentData.getRecipientName());
            }


            // Notes, like the location below, are shown only when non-empty.
            if (notes.equals("") && notes.isEmpty()) {
                inputNotes.setText("");
                inputNotes.setVisibility(View.GONE);
            } else {
                inputNotes.setText(notes);
                inputNotes.setVisibility(View.VISIBLE);
            }

            if (!documentData.getLocation().isEmpty() && !documentData.getLocation().equals("")) {
                inputAddress.setText(documentData.getLocation());
                inputAddress.setVisibility(View.VISIBLE);
            } else {
                inputAddress.setVisibility(View.GONE);
            }
        }

        return row;
    }

    @Override
    public DocItem getItem(int position) {
        // Logs on every lookup, then returns the document at that position.
        DataHandler.getHugeLogcat(TAG, "not item");
        return data[position];
    }

    @Override
    public int getCount() {
        // Hidden documents are counted too, so positions match array indices.
        return data.length;
    }
}
