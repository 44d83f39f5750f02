/*
 * Renders a mixed list of LocationItem rows whose getType picks the layout: 0 is a location row, 1
 * is a product row, and any other value is a header. Product rows show name, EAN, symbol and
 * quantity, the item's other locations except the one set through setLocation, and a background
 * color taken from the item's status. The remove button reports the row position to the
 * ProductClickListener registered through setProductClickListener.
 */
package eu.evratix.kolektor.locations;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.evratix.kolektor.R;
import eu.evratix.kolektor.control_orders.RowItems;
import eu.evratix.kolektor.tools.DataHandler;

import java.util.List;

public class AdapterLocations extends ArrayAdapter<LocationItem> {

    private static final String TAG = "Adapter";
    private Context mContext;
    private String mLocation = "";
    private List<LocationItem> mData;
    private SharedPreferences mPreferences;
    private DataHandler mDataHandler;
    private ProductClickListener mProductClickListener;

    public AdapterLocations(Context context, List<LocationItem> data) {
        // getView inflates its own layout per row type, so this layout id is not what the rows
        // display.
        super(context, R.layout.manage_location, data);
        this.mContext = context;
        this.mData = data;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDataHandler = new DataHandler();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final LocationItem row = getItem(position);

        // A new view is inflated on every call and convertView is ignored, so a recycled view of
        // another type is never used for the wrong row.
        View v;
        if (row.getType() == 0) {
            v = LayoutInflater.from(mContext).inflate(R.layout.manage_location, parent, false);
        } else if (row.getType() == 1) {
            v = LayoutInflater.from(mContext).inflate(R.layout.manage_location_product, parent, false);
        } else {
            v = LayoutInflater.from(mContext).inflate(R.layout.manage_location_header, parent, false);
        }

        if (row.getType() == 0) {

            // Location and header rows both put getLocation into a view with id location_name,
            // each in its own layout.
            TextView value = (TextView) v.findViewById(R.id.location_name);
            value.setText(row.getLocation());

        } else if (row.getType() == 1) {
            TextView name = (TextView) v.findViewById(R.id.name_value);
            TextView ean = (TextView) v.findViewById(R.id.ean_value);
            TextView symbol = (TextView) v.findViewById(R.id.symbol_value);
            TextView quantity = (TextView) v.findViewById(R.id.quantity_value);
            TextView title = (TextView) v.findViewById(R.id.locations_title);
            TextView value = (TextView) v.findViewById(R.id.locations_value);
            ImageButton removeLocation = (ImageButton) v.findViewById(R.id.button_remove);

            LinearLayout locationLayout = (LinearLayout) v.findViewById(R.id.location_container);

            name.setText(row.getName());

            // An empty EAN hides its field instead of showing a blank line.
            if (row.getEan().equals("")) {
                ean.setVisibility(View.GONE);
            } else {
                ean.setText(row.getEan());
                ean.setVisibility(View.VISIBLE);
            }

            symbol.setText(row.getSymbol());
            // Quantity always gets 2 decimal places here, unlike the advanced adapter, which reads
            // the preference.
            quantity.setText(mDataHandler.setDecimalPlaces(row.getQuantity(), 2));

            List<RowItems.Location> locations = row.getLocations();

            // The extra locations block appears only for products stored in more than one
            // location.
            if (locations.size() > 1) {
                locationLayout.setVisibility(View.VISIBLE);
                // Without a current location the text is not set, so the layout's own text stays
                // in the field.
                if (row.getLocations() != null && !mLocation.equals("")) {
                    String additionlocations = "";
                    // For example, with locations A, B and C and mLocation "B", the loop builds
                    // "A, C, ".
                    for (RowItems.Location l : locations) {
                        if (!l.getValue().equals(mLocation)) {
                            additionlocations += l.getValue() + ", ";
                        }
                    }
                    // Strips the final ", ", so "A, C, " becomes "A, C"; if every entry equals
                    // mLocation the string stays empty.
                    if (additionlocations.length() > 2) {
                        additionlocations = additionlocations.substring(0, additionlocations.length() - 2);
                    }
                    value.setText(additionlocations);
                }
            } else {
                locationLayout.setVisibility(View.GONE);
            }


            // Status 1 gives green, status 2 red, and any other value white.
            if (row.getStatus() == 1) {
                v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.green_light));
            } else if (row.getStatus() == 2) {
                v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.red_light));
            } else {
                v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            }

            removeLocation.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // setProductClickListener must have been called before the button is pressed,
                    // since the listener is used here without a check.
                    mProductClickListener.onRemove(position);
                }
            });

        } else {
            TextView value = (TextView) v.findViewById(R.id.location_name);
            value.setText(row.getLocation());
        }

        return v;
    }

    private LayerDrawable setLayerDrawable(int main_layer, int id, int id1) {
        LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(mContext, main_layer).mutate();
        GradientDrawable shapeDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(id);
        shapeDrawable.setColor(ContextCompat.getColor(mContext, id1));
        return layerDrawable;
    }

    public void setLocation(String location) {
        // Takes effect on rows drawn after this call; the location is what gets left out of each
        // product's list of other locations.
        this.mLocation = location;
    }

    @Override
    public LocationItem getItem(int position) {
        // Reads the same list that was given to the constructor, so changes to that list show
        // after the adapter is told to refresh.
        return mData.get(position);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    public void setProductClickListener(ProductClickListener productClickListener) {
        // The one listener is shared by the remove buttons of every product row.
        this.mProductClickListener = productClickListener;
    }
}
