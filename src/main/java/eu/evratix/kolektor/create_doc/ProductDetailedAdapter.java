/*
 * Shows a list of products as detail rows, choosing one of four row layouts from each product's
 * type code and filling it in from that product. getItemViewType maps the type code onto a view
 * type, and getView uses it twice: first to pick the layout to inflate, then to pick which fields
 * to bind. Type 1 shows symbol and EAN, type 2 only the symbol, type 3 the product bitmap sized
 * from screen metrics and saved preferences, and type 4 the EAN with a formatted quantity. Any
 * other code gets an empty layout.
 */
package eu.evratix.kolektor.create_doc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.evratix.kolektor.R;
import eu.evratix.kolektor.tools.DataHandler;

import java.util.List;

public class ProductDetailedAdapter extends ArrayAdapter<Product> { //NOPMD

    private static final String TAG = "ProductAdapter";
    /**
     * Used for the fallback inflater and, for image rows, cast to Activity to read the display
     * metrics, so image rows need an Activity here.
     */
    private Context context;
    private List<Product> product;
    /**
     * Reused and overwritten on every image row by getMetrics, so it always holds the latest
     * display size.
     */
    private DisplayMetrics displayMetrics;
    private SharedPreferences preferences;
    /**
     * Formats type 4 quantities with the preferred number of decimal places.
     */
    private DataHandler handler;


    public ProductDetailedAdapter(Context context, List<Product> product) {
        super(context, R.layout.product_detail_list_key_value, product);
        this.context = context;
        this.product = product;
        this.displayMetrics = new DisplayMetrics();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        handler = new DataHandler();
    }


    /**
     * A new view is inflated on every call and the passed-in row is not reused. getItemViewType is
     * read again for each branch, so the layout chosen and the fields bound always come from the
     * same type.
     */
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        View view;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (getItemViewType(position) == 1) {
            view = inflater.inflate(R.layout.list_key_value, null, false);
        } else if (getItemViewType(position) == 2) {
            view = inflater.inflate(R.layout.key_product, null, false);
        } else if (getItemViewType(position) == 3) {
            view = inflater.inflate(R.layout.key_image_product, null, false);
        } else if (getItemViewType(position) == 4) {
            view = inflater.inflate(R.layout.key_value_triple, null, false);
        } else {
            // Reached for view types 0 and 5, which cover type code 0 and any code outside 0 to 4;
            // nothing is bound to this layout below.
            view = LayoutInflater.from(context).inflate(R.layout.empty_layout, parent, false); //fallback
        }

        TextView key;
        TextView value;
        ImageView imageView;
        Product productFromList = getItem(position);

        if (getItemViewType(position) == 1) {
            key = (TextView) view.findViewById(R.id.key);
            value = (TextView) view.findViewById(R.id.value);
            key.setText(productFromList.getProductSymbol());
            value.setText(productFromList.getProductEAN());
        } else if (getItemViewType(position) == 2) {
            key = (TextView) view.findViewById(R.id.key);
            key.setText(productFromList.getProductSymbol());
        } else if (getItemViewType(position) == 3) {
            imageView = (ImageView) view.findViewById(R.id.value_image);
            // With no bitmap the image view is hidden, so the row shows only the rest of its
            // layout.
            if (productFromList.getBitmap() == null) {
                imageView.setVisibility(View.GONE);
            } else {
                ((Activity) context).getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width;
                int height;
                int widthPreferences = preferences.getInt("image_width", 100);
                int heightPreferences = preferences.getInt("image_height", 100);
                // Each side uses the preference less 50 when the screen is bigger than it, or else
                // the screen size less a margin. For example, width 1080 with the default 100
                // gives 50, and width 1080 with a preference of 1200 gives 1010. Height 1920 with
                // a preference of 2000 gives 1720.
                if (displayMetrics.widthPixels > widthPreferences)
                    width = widthPreferences - 50;
                else
                    width = displayMetrics.widthPixels - 70;
                if (displayMetrics.heightPixels > heightPreferences)
                    height = heightPreferences - 50;
                else
                    height = displayMetrics.heightPixels - 200;
                imageView.setImageBitmap(productFromList.getBitmap());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.setMargins(10, 10, 10, 10);
                imageView.setLayoutParams(params);
                imageView.setVisibility(View.VISIBLE);
            }
        } else if (getItemViewType(position) == 4) {
            key = (TextView) view.findViewById(R.id.key);
            TextView title = (TextView) view.findViewById(R.id.title);
            value = (TextView) view.findViewById(R.id.value);
            DataHandler.getHugeLogcat(TAG, "quantity = " + productFromList.getQuantity());
            // The quantity is rounded to the "decimal_places" preference, 2 if unset, and shown in
            // parentheses next to the EAN.
            String keyValue = "(" + handler.setDecimalPlaces(productFromList.getQuantity(), preferences.getInt("decimal_places", 2)) + ")";
            key.setText(productFromList.getProductEAN());
            value.setText(keyValue);
        }

        return view;
    }

    /**
     * The id is the row's position, so it changes when items are added or removed before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return product.size();
    }

    @Override
    public Product getItem(int position) {
        return product.get(position);
    }

    /**
     * Type codes 0 to 4 pass through unchanged and any other code folds into 5, so the result
     * always lies in 0 to 5, the range getViewTypeCount declares.
     */
    @Override
    public int getItemViewType(int position) { //NOPMD
        Product product = getItem(position);
        int type = product.getType();
        switch (type) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return 5;
        }
    }

    /**
     * Must stay greater than the largest value getItemViewType returns, which is 5.
     */
    @Override
    public int getViewTypeCount() {
        return 6;
    }


}
