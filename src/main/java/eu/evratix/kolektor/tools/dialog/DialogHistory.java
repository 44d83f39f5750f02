/*
 * Lists history entries in a titleless, cancellable dialog and reports which one was tapped.
 * createDialog builds a HistoryAdapter over the given list. Each row shows barcode, name, location
 * (the none string in parentheses when the location is empty) and quantity, formatted through
 * DataHandler.setDecimalPlaces with the count stored under "decimal_places" in the default shared
 * preferences. Tapping a row passes that item's id, not its position, to the listener's
 * actionClick and dismisses. The listener must be set through setOnNotesChangeListener before a
 * tap, since the click handler calls it directly.
 */
package eu.evratix.kolektor.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.evratix.kolektor.R;
import eu.evratix.kolektor.locations.HistoryItem;
import eu.evratix.kolektor.tools.DataHandler;

import java.util.List;

public class DialogHistory {

    private static final String TAG = "ScannerModeDialog";

    private Context context;

    private Dialog dialog;

    private ScanHistoryActionListener mScanHistoryActionListener;

    /**
     * Created in createDialog before the adapter is built, because the adapter's getView calls it
     * for every row.
     */
    private DataHandler mDataHandler;

    public DialogHistory(Context context) {
        this.context = context;
    }

    public void showDialog(List<HistoryItem> historyItems) {
        createDialog(historyItems);
    }

    private void closeDialog() {
        dialog.dismiss();
    }

    /**
     * Declared final so the click listener can index the same list the adapter shows.
     */
    private void createDialog(final List<HistoryItem> historyItems) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_history);
        dialog.setCancelable(true);

        mDataHandler = new DataHandler();

        ListView listView = (ListView) dialog.findViewById(R.id.list);

        HistoryAdapter adapter = new HistoryAdapter(context, historyItems);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into historyItems, since the adapter holds that same
                // list in the same order.
                mScanHistoryActionListener.actionClick(historyItems.get(position).getId());
                closeDialog();
            }
        });

        WindowManager.LayoutParams lp1 = new WindowManager.LayoutParams();
        lp1.copyFrom(dialog.getWindow().getAttributes());
        lp1.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp1.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp1);
    }

    public void setOnNotesChangeListener(ScanHistoryActionListener mScanHistoryActionListener) {
        this.mScanHistoryActionListener = mScanHistoryActionListener;
    }

    /**
     * Row adapter over the history list; getCount and getItem read the held list directly.
     */
    private class HistoryAdapter extends ArrayAdapter<HistoryItem> {

        private SharedPreferences preferences;

        private Context mContext;
        private List<HistoryItem> mHistoryItems;

        public HistoryAdapter(Context context, List<HistoryItem> data) {
            super(context, R.layout.history_item, data);
            mContext = context;
            mHistoryItems = data;
            // Preferences are fetched once per adapter, while the decimal place count is read
            // again for each row drawn.
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; otherwise a new one is inflated without a parent.
            if (convertView == null)
                convertView = LayoutInflater.from(mContext).inflate(R.layout.history_item, null, false);

            TextView inputBarcode = (TextView) convertView.findViewById(R.id.inputBarcode);
            TextView inputName = (TextView) convertView.findViewById(R.id.inputName);
            TextView inputLocation = (TextView) convertView.findViewById(R.id.inputLocation);
            TextView inputStock = (TextView) convertView.findViewById(R.id.inputStock);

            HistoryItem item = getItem(position);

            inputBarcode.setText(item.getBarcode());
            inputName.setText(item.getName());

            // An empty location shows the none string wrapped in parentheses instead of a blank
            // field; the location must not be null, since equals is called on it.
            if (item.getLocation().equals("")) {
                String value = "(" + context.getString(R.string.none) + ")";
                inputLocation.setText(value);
            } else {
                inputLocation.setText(item.getLocation());
            }

            // When nothing is stored under "decimal_places", 2 is passed as the decimal place
            // count.
            inputStock.setText(mDataHandler.setDecimalPlaces(item.getQuantity(), preferences.getInt("decimal_places", 2)));

            return convertView;
        }

        @Override
        public int getCount() {
            return mHistoryItems.size();
        }

        @Override
        public HistoryItem getItem(int position) {
            return mHistoryItems.get(position);
        }
    }

    /**
     * actionClick receives the id of the tapped history entry.
     */
    public interface ScanHistoryActionListener {
        void actionCancel();

        void actionClick(int historyID);
    }
}
