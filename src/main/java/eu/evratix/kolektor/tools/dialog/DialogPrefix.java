/*
 * Lets the user choose one location prefix from a map's values, in a titleless, cancellable
 * single-choice list with a radio button per row. showDialog turns each map value into a
 * PrefixItem, marking the one equal to the current selection. createDialog shows them through
 * PrefixAdapter, which checks a row by comparing its prefix with the selection string it was
 * given. A tap sends that row's prefix string to the listener's onPrefixChange and dismisses; the
 * listener must be set through setOnNotesChangeListener first.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import eu.evratix.kolektor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DialogPrefix {

    private static final String TAG = "ScannerModeDialog";

    private Context context;

    private OnPrefixChangeListener onPrefixChangeListener;

    private Dialog dialog;

    public DialogPrefix(Context context) {
        this.context = context;
    }

    /**
     * Only the map's values become rows, in the map's iteration order, and keys are not shown. For
     * example, values "A" and "B" with mSelectedPrefix "B" give items A (false) and B (true);
     * equal values produce separate rows, all checked if they match.
     */
    public void showDialog(Map<String, String> prefixMap, String mSelectedPrefix) {
        List<PrefixItem> prefixItems = new ArrayList<>();
        for (Map.Entry<String, String> entry : prefixMap.entrySet()) {
            boolean selected = false;
            if (entry.getValue().equals(mSelectedPrefix)) {
                selected = true;
            }
            prefixItems.add(new PrefixItem(entry.getValue(), selected));
        }

        createDialog(prefixItems, mSelectedPrefix);
    }

    private void closeDialog() {
        dialog.dismiss();
    }

    private void createDialog(final List<PrefixItem> prefixItems, String mSelectedPrefix) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.location_prefix_layout);
        dialog.setCancelable(true);

        ListView listView = (ListView) dialog.findViewById(R.id.prefix_list);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        PrefixAdapter adapter = new PrefixAdapter(context, prefixItems);
        // Set before setAdapter so the first rows drawn already show the current choice; it must
        // not be null, since getView calls equals on it.
        adapter.setSelected(mSelectedPrefix);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // prefixItems is the list the adapter shows, so the tapped position matches the
                // drawn row.
                PrefixItem item = prefixItems.get(position);

                onPrefixChangeListener.onPrefixChange(item.getPrefix());
                closeDialog();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    public void setOnNotesChangeListener(OnPrefixChangeListener onPrefixChangeListener) {
        this.onPrefixChangeListener = onPrefixChangeListener;
    }

    /**
     * Draws each PrefixItem as a radio button plus label; the check comes from the adapter's
     * selected string, not from the item's own flag.
     */
    private class PrefixAdapter extends ArrayAdapter<PrefixItem> {

        private List<PrefixItem> prefixItems;
        private Context context;
        /**
         * Empty until setSelected is called.
         */
        private String selected = "";

        private PrefixAdapter(Context context, List<PrefixItem> prefixItems) {
            super(context, R.layout.location_prefix_item, prefixItems);
            this.context = context;
            this.prefixItems = prefixItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.location_prefix_item, null, false);
            }

            PrefixItem prefixItem = getItem(position);

            RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radio_button);
            TextView prefix = (TextView) convertView.findViewById(R.id.prefix_item);

            prefix.setText(prefixItem.getPrefix());

            // Both branches set the state because a recycled row keeps the previous row's check.
            if (selected.equals(prefixItem.getPrefix())) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }

            return convertView;
        }

        @Override
        public PrefixItem getItem(int position) {
            return prefixItems.get(position);
        }

        @Override
        public int getCount() {
            return prefixItems.size();
        }

        public void setSelected(String selected) {
            this.selected = selected;
        }
    }

    /**
     * Holds a prefix and whether it matched the selection when showDialog built it.
     */
    public class PrefixItem {
        private String prefix;
        private boolean selected;

        public PrefixItem(String prefix, boolean isSelected) {
            this.prefix = prefix;
            this.selected = isSelected;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Receives the prefix string of the tapped row.
     */
    public interface OnPrefixChangeListener {
        void onPrefixChange(String prefix);
    }
}
