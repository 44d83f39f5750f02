/*
 * Turns product rows into list views for the create-document screen, filling name, barcode, symbol
 * and price; the price line is shown only in mode 0.
 */
package eu.evratix.kolektor.create_doc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.evratix.kolektor.R;
import eu.evratix.kolektor.tools.DataHandler;

import java.util.List;

public class CreateDocProductsAdapter extends ArrayAdapter<Product> {
    private List<Product> productList;
    private Context context;
    private DataHandler dataHandler;
    private int mode;

    public CreateDocProductsAdapter(Context context, List<Product> productList, int mode) {
        super(context, R.layout.list_product_item, productList);

        this.context = context;
        this.productList = productList;
        this.mode = mode;
        dataHandler = new DataHandler();
    }

    @Override
    public View getView(int position, View mView, ViewGroup parent) {
        // Reuses a recycled row when one is passed and inflates list_product_item only otherwise;
        // the view lookups below still run on every call.
        if (mView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = layoutInflater.inflate(R.layout.list_product_item, null, false);
        }

        Product product = getItem(position);

        LinearLayout linePrice = (LinearLayout) mView.findViewById(R.id.line_price);

        TextView productEAN = (TextView) mView.findViewById(R.id.ean_value);
        TextView productName = (TextView) mView.findViewById(R.id.name_value);
        TextView productSymbol = (TextView) mView.findViewById(R.id.symbol_value);
        TextView productPrice = (TextView) mView.findViewById(R.id.price_value);

        // Mode 0 shows the price line and any other mode hides it, though the price text is filled
        // either way.
        if(mode == 0) {
            linePrice.setVisibility(View.VISIBLE);
        } else {
            linePrice.setVisibility(View.GONE);
        }

        productName.setText(product.getProductName());
        productEAN.setText(product.getProductEAN());
        // The price is formatted by DataHandler with 2 as the decimal-places argument.
        productPrice.setText(dataHandler.setDecimalPlacesWithDotSeparator(product.getPrice(), 2));
        productSymbol.setText(product.getProductSymbol());

        return mView;
    }

    @Override
    public int getCount() {
        return productList.size();
    }
}
