/*
 * Array adapter that fills one grid cell per location with the location's value, inflating
 * grid_location_item when there is no cell to reuse. Count and items come from the list reference
 * it keeps, which is the same list handed to the parent.
 */
package eu.evratix.kolektor.tools.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_orders.RowItems;

import java.util.List;

public class LocationGridAdapter extends ArrayAdapter<RowItems.Location> {

    private Context context;
    private List<RowItems.Location> locations;

    private int mColumnCount;

    public LocationGridAdapter (Context context, List<RowItems.Location> locations) {
        super(context, R.layout.grid_location_item, locations);
        this.context = context;
        this.locations = locations;
    }

    public LocationGridAdapter(Context context, List<RowItems.Location> locations, int columnCount) {
        super(context, R.layout.grid_location_item, locations);
        this.context = context;
        this.locations = locations;
        this.mColumnCount = columnCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled cell is reused as it is, with only its text reset; a new cell is inflated
        // with no parent attached.
        if(view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.grid_location_item, null, false);
        }
        RowItems.Location location = getItem(position);
        TextView textView = (TextView) view.findViewById(R.id.location_item);
        textView.setText(location.getValue());

        return view;
    }

    @Override
    public int getCount() {
        // Reads the kept list directly, so an empty list yields no cells, and changes to the list
        // show once the grid asks the adapter again.
        return locations.size();
    }

    @Override
    public RowItems.Location getItem(int position) {
        return locations.get(position);
    }
}
