/*
 * Binds a list of LocationItem rows to product row views, each showing name, EAN, symbol and a
 * quantity formatted with the "decimal_places" preference. A row whose EAN or symbol equals
 * ManageAdvancedLocationsActivity.currentScanningBarcode is highlighted, so the list has to be
 * redrawn after that static value changes to move the highlight.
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
import android.widget.TextView;

import eu.evratix.kolektor.R;
import eu.evratix.kolektor.tools.DataHandler;

import java.util.List;

public class AdapterAdvancedLocations extends ArrayAdapter<LocationItem> {

    private static final String TAG = "Adapter";
    private Context mContext;
    private String mLocation = "";
    private List<LocationItem> mData;
    private SharedPreferences mPreferences;
    private DataHandler mDataHandler;

    public AdapterAdvancedLocations(Context context, List<LocationItem> data) {
        // getView always inflates its own product layout, so the layout id given here is not what
        // the rows display.
        super(context, R.layout.manage_location, data);
        this.mContext = context;
        this.mData = data;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDataHandler = new DataHandler();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        // Recycled views are reused as is, which is why every branch below sets both background
        // and visibility instead of relying on the layout defaults.
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.manage_advanced_location_product, parent, false);
        }

        final LocationItem row = getItem(position);

        TextView name = (TextView) v.findViewById(R.id.name_value);
        TextView ean = (TextView) v.findViewById(R.id.ean_value);
        TextView symbol = (TextView) v.findViewById(R.id.symbol_value);
        TextView quantity = (TextView) v.findViewById(R.id.quantity_value);


        // getEan and getSymbol must be non-null for this comparison; for example, with
        // currentScanningBarcode "590123" any row whose EAN or symbol is "590123" gets the
        // highlight color.
        if (row.getEan().equals(ManageAdvancedLocationsActivity.currentScanningBarcode) ||
                row.getSymbol().equals(ManageAdvancedLocationsActivity.currentScanningBarcode)) {
            v.setBackgroundResource(R.color.highlight_light);
        } else {
            v.setBackgroundResource(R.color.white);
        }

        name.setText(row.getName());

        // An empty EAN hides its field; the else branch makes it visible again because the view
        // may come from a row that had it hidden.
        if (row.getEan().equals("")) {
            ean.setVisibility(View.GONE);
        } else {
            ean.setText(row.getEan());
            ean.setVisibility(View.VISIBLE);
        }

        symbol.setText(row.getSymbol());
        // Uses the preference when set and 2 decimal places otherwise.
        quantity.setText(mDataHandler.setDecimalPlaces(row.getQuantity(), mPreferences.getInt("decimal_places", 2)));

        return v;
    }

    private LayerDrawable setLayerDrawable(int main_layer, int id, int id1) {
        LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(mContext, main_layer).mutate();
        GradientDrawable shapeDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(id);
        shapeDrawable.setColor(ContextCompat.getColor(mContext, id1));
        return layerDrawable;
    }

    public void setLocation(String location) {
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

}
