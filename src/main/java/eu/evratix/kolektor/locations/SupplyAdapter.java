/*
 * Lists LocationItem entries in an ArrayAdapter, showing each item's location text in a
 * manage_location_header row. getView reuses a recycled row when one is passed and inflates a new
 * one otherwise, then reads the item through the overridden getItem.
 */
package eu.evratix.kolektor.locations;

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

import java.util.List;

public class SupplyAdapter extends ArrayAdapter<LocationItem> {

    private static final String TAG = "Adapter";
    private String mLocation = "";
    private Context mContext;
    private List<LocationItem> mData;
    private SharedPreferences mPreferences;
    private DataHandler mDataHandler;

    private ProductClickListener mProductClickListener;

    public SupplyAdapter(Context context, List<LocationItem> data) {
        super(context, R.layout.manage_location_header, data);
        this.mContext = context;
        this.mData = data;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mDataHandler = new DataHandler();

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;


        // Only the text is rebound, so a reused row shows the new item's location.
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.manage_location_header, parent, false);
        } else {
            view = convertView;
        }

        LocationItem item = getItem(position);

        TextView locationName = (TextView) view.findViewById(R.id.location_name);
        locationName.setText(item.getLocation());

        return view;
    }

    @Override
    public LocationItem getItem(int position) {
        // Reads the list given to the constructor directly; changes to that list show after
        // notifyDataSetChanged.
        return mData.get(position);
    }

    @Override
    public int getCount() {
        return mData.size();
    }
}
