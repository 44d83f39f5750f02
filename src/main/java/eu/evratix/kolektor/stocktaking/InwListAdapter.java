/*
 * Renders document rows for a ListView, each showing the id, number, date, optional foreign
 * number, notes and address of an InwListItem. getView reuses a recycled row when one is passed in
 * and keeps that row's text views in a ListHolder tag. Because of that reuse, every bind resets
 * both the text and the visibility of the optional fields. The address appears only when the
 * del_address preference, on by default, is enabled and the row has a location.
 */
package eu.evratix.kolektor.stocktaking;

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

public class InwListAdapter extends ArrayAdapter<InwListItem> {

    /**
     * Variable definitions
     */
    private Context context;
    /**
     * This is the same array handed to ArrayAdapter; getView indexes it directly by the position
     * the base adapter reports.
     */
    private InwListItem[] data;
    private SharedPreferences preferences;

    public InwListAdapter(Context context, InwListItem[] data) {
        super(context, R.layout.list_control_inv, data);
        this.context = context;
        this.data = data;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ListHolder holder;
        if (row == null) {
            // The context is cast to Activity to get its inflater, so the adapter has to be
            // created with an Activity context.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(R.layout.list_control_inv, parent, false);
            holder = new ListHolder();
            holder.txtDocumentId = (TextView) row.findViewById(R.id.input_document_id);
            holder.txtDate = (TextView) row.findViewById(R.id.input_date);
            holder.txtNumber = (TextView) row.findViewById(R.id.input_number);
            holder.txtForeignNumber = (TextView) row.findViewById(R.id.input_foreign_number);
            holder.txtNotes = (TextView) row.findViewById(R.id.input_notes);
            holder.txtAddress = (TextView) row.findViewById(R.id.input_address);
            row.setTag(holder);
        } else {
            holder = (ListHolder) row.getTag();
        }

        InwListItem documentRow = data[position];
        // foreign stays empty unless a foreign number exists, so a recycled row never keeps the
        // previous row's text; for example, a foreign number 12 is shown as "# 12".
        String foreign = "";
        String notes = documentRow.getNotes();
        //Hide foreign number field
        if (documentRow.getForeignNumber().equals("") && documentRow.getForeignNumber().isEmpty()) {
            holder.txtForeignNumber.setVisibility(View.GONE);
        }
        //Show foreign number field
        else {
            foreign = "# " + documentRow.getForeignNumber();
            holder.txtForeignNumber.setVisibility(View.VISIBLE);
        }
        holder.txtForeignNumber.setText(foreign);

        holder.txtDocumentId.setText(documentRow.getDocumentId());
        holder.txtNumber.setText(documentRow.getNumber());
        holder.txtDate.setText(documentRow.getDate());
        // The calendar icon is set on every bind, drawn to the left of the date.
        holder.txtDate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calendar_date, 0, 0, 0);

        //Hide notes field
        if (notes.equals("") && notes.isEmpty()) {
            // Text is cleared as well as hidden, so a recycled row keeps no notes from a previous
            // row.
            holder.txtNotes.setText("");
            holder.txtNotes.setVisibility(View.GONE);
        }
        //Show notes field
        else {
            holder.txtNotes.setText(notes);
            holder.txtNotes.setVisibility(View.VISIBLE);
        }

        // The preference and a non-empty location are both required; if either fails, the address
        // is hidden.
        if (preferences.getBoolean("del_address", true)) {
            if (!documentRow.getLocation().isEmpty() && !documentRow.getLocation().equals("")) {
                holder.txtAddress.setText(documentRow.getLocation());
                holder.txtAddress.setVisibility(View.VISIBLE);
            } else {
                holder.txtAddress.setVisibility(View.GONE);
            }
        } else {
            holder.txtAddress.setVisibility(View.GONE);
        }

        return row;
    }


    /**
     * We have to Holder class for ListView lists (items) because of optimisation,
     * so when user scrolls through the list, program will not slow down
     */
    private class ListHolder {
        private TextView txtDocumentId;
        private TextView txtDate;
        private TextView txtNumber;
        private TextView txtForeignNumber;
        private TextView txtNotes;
        private TextView txtAddress;
    }
}
